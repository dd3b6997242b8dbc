/*
 * Abstract Runnable that carries an optional argument for subclasses. abort only sets a flag that
 * run implementations can read through isAbort. getData returns null unless overridden.
 */
package com.renteria.unit;

public abstract class MaxRunnable implements Runnable{
	 protected Object mArgument;
	
	 private boolean mIsAbort;	
	 
	 public void abort(){
		 mIsAbort = true;
	 }
	 
	 public boolean isAbort(){
		 return mIsAbort;
	 }
	 
	 public MaxRunnable(){
		 
	 }
	 
	 public MaxRunnable(Object argument){
		 this();
		 
		 mArgument = argument;
	 }
	 
	 public <E> E getData(){
		 return null;
	 }
	 
	 @Override
	 public abstract void run();
}
