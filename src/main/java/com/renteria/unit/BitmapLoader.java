/*
 * Loads, rotates, crops to a circle and recompresses Android bitmaps, and writes the results as
 * .dat files in a cache directory. Decoders first read only the image bounds, derive a sample size
 * from them (calculateInSampleSize, computeSampleSize or inline), then decode, mostly with the
 * RGB_565 options from createOptions. Every method that writes a file gets it from
 * createCacheFile, which builds the path from the static mContext, so initializtion must run
 * before any of them; deleteCache removes that directory. Camera bytes go decode, rotateBitmap,
 * compressImage, saveToCache, and the returned String is the written file's path.
 */
package com.renteria.unit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.expand.util.SDCardUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {
	/**
	 * Starts as null and is assigned here only by initializtion; deleteCache and createCacheFile
	 * pass it to SDCardUtils.formatFilePath.
	 */
	public static Context mContext;
	
	public static void initializtion(Context ctx){
		mContext=ctx;
	}
	
	public static void deleteCache(){
		// Every exception, including one caused by an unset context, is caught and not rethrown,
		// so callers get no signal whether the directory was removed.
		try {				
			String path=SDCardUtils.formatFilePath(mContext, "cache");
			File FC_path=new File(path);
			if(FC_path.exists()){
				delete(FC_path);
			}
			
		} catch (Exception e) {
			L.e("BitmapLoader.deleteCache", e);
		}
	}
	
	/**
	 * Depth first: children go before their directory because File.delete does not remove a
	 * non-empty directory.
	 */
	private static void delete(File f){
		if(f.isFile()){			
			f.delete();
			return;
		}
		if(f.isDirectory()){			
			File[] childFile=f.listFiles();
			// listFiles gives null when the directory cannot be read; that case, like an empty
			// directory, goes straight to deleting the directory itself.
			if((childFile==null)||(childFile.length==0)){				
				f.delete();
				return;
			}
			for (int i = 0; i < childFile.length; i++) {
				delete(childFile[i]);
			}
			f.delete();
		}
	}
	
	/**
	 * 创建一个缓存文件
	 * */
	public static File createCacheFile() throws IOException{
		// One digit 0 to 9 appended after the millisecond clock, e.g. clock 123456 and digit 7
		// give 1234567.dat.
		int rand=(int)(Math.random()*10);
		String rName,path;
		File f;
		
		rName=String.format("%d%d.dat",System.currentTimeMillis(),rand);
		
		path=SDCardUtils.formatFilePath(mContext, "cache",rName);
		f=new File(path);
		File fDir=f.getParentFile();
		if(!fDir.exists()){
			fDir.mkdirs();
		}
		// Two calls in the same millisecond that draw the same digit get the same name; the
		// existing file is deleted and recreated, so the caller gets an empty file.
		if(f.exists()){
			f.delete();
		}
		f.createNewFile();
		
		return f;
	}
	
	/**
	 * 保存数据到本地缓存
	 */
	public static String saveToCache(InputStream buf) throws IOException {		
		String path=null;
		byte[] data;
		int readCount;
		// A null stream returns null before any cache file is created; a non-null stream is read
		// to its end but not closed, so the caller still owns it.
		if(buf==null){
			return null;
		}
		
		File f=createCacheFile();		
		FileOutputStream fops=new FileOutputStream(f);
		
		try {
		// Copies in 1024-byte chunks until read reports -1; the finally closes the output even
		// when reading throws, and the partly written file stays on disk.
		data=new byte[1024];
		readCount=buf.read(data);
		while(readCount!=-1){
			fops.write(data, 0, readCount);
			readCount=buf.read(data);
		}
		fops.flush();		
		} finally {
		fops.close();
		}
		
		path=f.getPath();		
		
		return path;
	}

	public static String saveToCache(byte[] buf,int offset,int count) throws IOException {
		String path=null;
		
		// A zero or negative count returns null without creating a file, so an empty array passed
		// through the one-argument overload also gives null.
		if(count<=0){
			return null;
		}
		
		File f=createCacheFile();
		FileOutputStream fops=new FileOutputStream(f);
		
		try {
        fops.write(buf, offset, count);
		fops.flush();		
		} finally {
		fops.close();
		}
		
		path=f.getPath();		
		
		return path;
	}
	
	public static String saveToCache(byte[] buf) throws IOException{
		return saveToCache(buf,0,buf.length);
	}

	 /**
	 * 读取照片旋转角度
	 * 
	 * @param path
	 * 照片路径
	 * @return角度
	 */
	 @SuppressLint("InlinedApi")
	 public static int readPictureDegree(String path) {
	  // Maps the EXIF orientation tag to 90, 180 or 270; normal, flipped or missing tags and any
	  // failure opening the file give 0, which rotateBitmap treats as no rotation.
	  int degree = 0;
	  try {
	   ExifInterface exifInterface = new ExifInterface(path);
	   int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
	   switch (orientation) {
	   case ExifInterface.ORIENTATION_ROTATE_90:
	    degree = 90;
	    break;
	   case ExifInterface.ORIENTATION_ROTATE_180:
	    degree = 180;
	    break;
	   case ExifInterface.ORIENTATION_ROTATE_270:
	    degree = 270;
	    break;
	   }
	  }catch (Exception e) {
		  L.e("BitmapLoader.readPictureDegree", e);
	  }
	  return degree;
	 }
	
	/**
	 * 将图片旋转角度
	 */
	public static Bitmap rotateBitmap(Bitmap b, int degrees,Rect explodeRect) {
		Bitmap result=null;
		if(b!=null) {
			Matrix m = null;		
        	if (degrees != 0) {
        		m = new Matrix();
        		m.postRotate(degrees);
        	}
            
        	if(explodeRect==null) {
        		result=Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        	}else {
        		// explodeRect picks the part of b to keep before rotating, so it has to lie inside
        		// b or createBitmap throws.
        		result=Bitmap.createBitmap(b,explodeRect.left,explodeRect.top, explodeRect.width(), explodeRect.height(), m, true);
        	}        		        	        		
			try {				
				// createBitmap can hand back the source itself when nothing changes, and recycling
				// it would destroy the result; otherwise b is recycled, so callers must not use b
				// afterwards. A null b returns null.
				if(result!=b) {
					b.recycle();
				}
			} catch (Throwable e) {
			}
		}
		return result;
	}
	
	public static String compressImage(Bitmap image) throws IOException {
		Bitmap.CompressFormat imgFmt=Bitmap.CompressFormat.JPEG;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		// Starts at JPEG quality 100 and, while the output exceeds 102400 bytes, re-encodes at 90
		// and then 80, stopping there even if still larger; e.g. 150 KB at 100 and 120 KB at 90
		// end with whatever 80 gives.
		int options = 100;
		int kb=1024;
	    image.compress(imgFmt, options, baos);		
	    while ( (baos.size()>100*kb) && options > 80) {
	        options -= 10;
			// compress appends to the stream, so it is emptied before each retry.
			baos.reset();
	        image.compress(imgFmt, options, baos);
	    }	    
		return BitmapLoader.saveToCache(baos.toByteArray());
	}
	
	public static String compressImage(String imgPath) throws IOException {
		// Decodes at full size, because the two-argument getBitmapFromFile skips sampling for zero
		// bounds; an undecodable or missing file returns null.
		Bitmap image=getBitmapFromFile(imgPath);
		if(image==null) {
			return null;
		}		
		return compressImage(image);
	}
	
	public static String saveCameraData(byte[] data,int offset,int count,double widthRatio,double heightRatio,int rotateOffset) throws IOException {
		Bitmap image=null;
	    String strPath=null;	
		BitmapFactory.Options opt=createOptions();
		// The first pass only fills outWidth and outHeight; the sample size for a 1280 by 768 box
		// comes from them before the second pass decodes pixels.
		opt.inJustDecodeBounds = true;		
		BitmapFactory.decodeByteArray(data,offset,count,opt);
		opt.inSampleSize = calculateInSampleSize(opt, 1280, 768);
		opt.inJustDecodeBounds = false;
		opt.inTempStorage = new byte[16 * 1024];
		image=BitmapFactory.decodeStream(new ByteArrayInputStream(data,offset,count),null,opt);
		if(image==null) {
			return null;
		}
		
      // rotateBitmap recycles the decoded bitmap whenever it returns a new one, so only the
      // returned image remains, and it is recycled once its JPEG is on disk.
      image=rotateBitmap(image,rotateOffset,null);		
      strPath=compressImage(image);
      try {
		image.recycle();
		System.gc();
	  } catch (Throwable e) {
	  }		
	  return strPath;
	}
	
	public static String saveCameraData(byte[] data,int rotateOffset) throws IOException{
		return saveCameraData(data, 0, data.length, 1.0d, 1.0d,rotateOffset);
	}
	
	public static String saveCameraData(byte[] data,int offset,int count,int rotateOffset) throws IOException{
		return saveCameraData(data, offset, count, 1.0d, 1.0d,rotateOffset);
	}
	
	public static String saveCameraData(byte[] data,double widthRatio,double heightRatio,int rotateOffset) throws IOException{
		return saveCameraData(data, 0, data.length, widthRatio, heightRatio,rotateOffset);		
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
		// Raw height and width of image
		final float width = options.outWidth;
		final float height = options.outHeight;
		final float my_reqWidth;
		final float my_reqHeight;
		// Swaps the requested bounds to match the image's orientation, so a landscape photo is
		// measured against the longer bound as its width.
		if(width>height) {
			my_reqWidth=Math.max(reqWidth, reqHeight);
			my_reqHeight=Math.min(reqWidth, reqHeight);
		}else {
			my_reqWidth=Math.min(reqWidth, reqHeight);
			my_reqHeight=Math.max(reqWidth, reqHeight);
		}		
		// Stays 1 when the image already fits, including when the bounds pass failed and both
		// sizes are -1.
		int inSampleSize = 1;
		if (height > my_reqHeight || width > my_reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) my_reqHeight);
			final int widthRatio = Math.round((float) width / (float) my_reqWidth);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize =Math.min(heightRatio, widthRatio);
		}
		return inSampleSize;
	}		

	/**
	 * 压缩图片文件
	 * 
	 * @param imageUrl
	 * 图片文件全路径
	 * @return 压缩后文件全路径
	 * @throws IOException
	 */
	public static String compressImageFile(String imageUrl, float wUnit, float hUnit) throws IOException {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();  				
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageUrl, newOpts);		
		final float width = newOpts.outWidth;
		final float height = newOpts.outHeight;
		final float my_reqWidth;
		final float my_reqHeight;
		if(width>height) {
			my_reqWidth=Math.max(wUnit, hUnit);
			my_reqHeight=Math.min(wUnit, hUnit);
		}else {
			my_reqWidth=Math.min(wUnit, hUnit);
			my_reqHeight=Math.max(wUnit, hUnit);
		}		
		int inSampleSize = 1;
		if (height > my_reqHeight || width > my_reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) my_reqHeight);
			final int widthRatio = Math.round((float) width / (float) my_reqWidth);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize =Math.min(heightRatio, widthRatio);
		}
	
		// Decodes as RGB_565, with no alpha and two bytes per pixel, and re-encodes at JPEG
		// quality 30 whatever the input size.
		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = inSampleSize;
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
	
		FileOutputStream fos = null;
		// The cache file exists before decoding, so a decode failure deletes it before throwing
		// instead of leaving an empty file.
		File newPath=createCacheFile();
		Bitmap bitmap=BitmapFactory.decodeFile(imageUrl, newOpts);
		if(bitmap==null) {
			newPath.delete();
			throw new IOException("Cannot decode image: "+imageUrl);
		}
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, os);
			fos = new FileOutputStream(newPath);
			fos.write(os.toByteArray());
			fos.flush();
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
			if (null != bitmap) {
				try {
					bitmap.recycle();
				} catch (Exception ex) {

				}
			}
		}
		return newPath.getPath();
	}
		
	public static int computeSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        // Up to 8 the size rounds up to a power of two (3 becomes 4, 5 becomes 8); above 8 it
        // rounds up to a multiple of 8 (9 and 16 give 16, 17 gives 24).
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private static int computeInitialSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // lowerBound is the smallest scale that brings w*h down to maxNumOfPixels; upperBound is
        // the largest scale keeping both sides at or above minSideLength; -1 disables either
        // limit.
        int lowerBound = (maxNumOfPixels == -1) ? 1 :(int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 :(int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        // With 400 and 300 from getBitmapFromFile, a 4000 by 3000 image gives lowerBound
        // ceil(sqrt(12000000/120000))=10 and upperBound min(13,10)=10, so 10, which
        // computeSampleSize raises to 16. An image smaller than minSideLength has upperBound 0, so
        // lowerBound wins.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
			
	private static BitmapFactory.Options createOptions(){
		BitmapFactory.Options opt=new BitmapFactory.Options();		
		// Every decoder here except compressImageFile starts from these options.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inDither=false;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		return opt;
	}
	
	public static Bitmap getBitmapFromFile(String photoPath){
		return getBitmapFromFile(photoPath,0,0);
	}
	
	public static Bitmap getBitmapFromFile(String photoPath,int wUnit,int hUnit){
		Bitmap bitmap = null;		
		if(!TextUtils.isEmpty(photoPath)){
			BitmapFactory.Options opt=createOptions();			
			FileInputStream fis=null;
			// Sampling applies only when both bounds are positive; otherwise, and for a null or
			// empty path, which returns null, no bounds pass happens.
			if(wUnit>0&&hUnit>0){
				opt.inJustDecodeBounds = true;		
				BitmapFactory.decodeFile(photoPath, opt);		
				int minSideLength = Math.min(wUnit, hUnit);	
				opt.inSampleSize = computeSampleSize(opt, minSideLength, wUnit*hUnit);
				opt.inJustDecodeBounds = false;
				opt.inTempStorage = new byte[16 * 1024];
			}
		
			try {
				fis = new FileInputStream(photoPath);
				// Decodes through the descriptor of a stream that is closed on both the success
				// and the exception path; any exception yields null, as does data BitmapFactory
				// cannot decode.
				bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opt);
				if(fis!=null){
					try {
						fis.close();
					} catch (Throwable e) {
					}				
				}				
			} catch (Exception e) {
				L.e("BitmapLoader.getBitmapFromFile", e);
				if(fis!=null){
					try {
						fis.close();
					} catch (Throwable t) {
					}
				}
			}			
		}
		return bitmap;
	}
		
	public static Bitmap zoomBitmap(Resources res, int resId,int wUnit,int hUnit){		
		BitmapFactory.Options opt=createOptions();			
		if(wUnit>0&&hUnit>0){
			opt.inJustDecodeBounds = true;		
			BitmapFactory.decodeResource(res, resId,opt);		
			int minSideLength = Math.min(wUnit, hUnit);	
			opt.inSampleSize = computeSampleSize(opt, minSideLength, wUnit*hUnit);
			opt.inJustDecodeBounds = false;
			opt.inTempStorage = new byte[16 * 1024];			
		}
		return BitmapFactory.decodeResource(res, resId,opt);		
	}
	
	public static Bitmap getBitmapFromByte(byte[] imgData){
		BitmapFactory.Options opt=createOptions();
		return BitmapFactory.decodeStream(new ByteArrayInputStream(imgData),null,opt);
	}
	
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size;
        // Takes the centered square of the shorter side, e.g. 400 by 300 gives size 300 with left
        // 50 and top 0.
        if (width > height) {
            size = height;
        } else {
            size = width;
        }
        // offsets of the centered square taken from the source
        int left = (width - size) / 2;
        int top = (height - size) / 2;
 
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
 
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final RectF rectF = new RectF(0, 0, size, size);
        // A round rect with radius size/2 is a filled circle; SRC_IN then keeps source pixels only
        // inside it, leaving transparent corners, which is why the output is ARGB_8888.
        canvas.drawRoundRect(rectF, size / 2, size / 2, paint);
 
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), rectF, paint);
        return output;
    }
 
    public static Bitmap toRoundBitmap(String path) {
        Bitmap circleBitmap;
        Bitmap bitmap=getBitmapFromFile(path);
        if(bitmap==null) {
        		circleBitmap=null;
        }else {
            circleBitmap = toRoundBitmap(bitmap);
            try {
				bitmap.recycle();
			} catch (Exception e) {
			}	
        }    
        return circleBitmap;
    }
		
	public static byte[] loadBitmap(String fileName){
		InputStream buf=null;		
		ByteArrayOutputStream bos=null;				
		final int size=1024*4;
		byte[] data=null;			
		
		// A null or empty name, a missing file, a read failure and an empty file all return null;
		// partial data from a failed read is dropped by clearing bos.
		if(!TextUtils.isEmpty(fileName)){		
			try {
				File fPath=new File(fileName);				
				if(!fPath.exists()){
					return null;
				}
				buf=new FileInputStream(fPath);
				bos=new ByteArrayOutputStream();
				data=new byte[size];
				int readCount=buf.read(data,0,size);		   
				while(readCount>=0){
					bos.write(data, 0, readCount);
					readCount=buf.read(data,0,size);		   
				}
			} catch (Exception e) {
				L.e("BitmapLoader.readBitmap", e);
				bos=null;
			}
			if(buf!=null){
				try{buf.close();}catch(Throwable e){}
			}
			if((bos!=null)&&(bos.size()>0)){
				data=bos.toByteArray();
			}else{
				data=null;
			}
		}		
		return data;		
	}
}
