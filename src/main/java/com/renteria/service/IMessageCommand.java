/*
 * Declares the login call offered by the message service binder, and a listener for receive,
 * connect and disconnect events.
 */
package com.renteria.service;

import com.renteria.communication.MessageBag;

import java.io.IOException;

public interface IMessageCommand
{
	public static interface OnCommunicateListener
	{
		void onReceive(MessageBag msgBag);
		void onConnect();
		void onDisconect();
	}

	/**
	 * 执行登录流程
	 */
	MessageBag login(String phoneNo, String password) throws IOException, InterruptedException;
}
