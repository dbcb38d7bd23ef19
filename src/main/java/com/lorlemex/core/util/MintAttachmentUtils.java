package com.lorlemex.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.WorkerThreads;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Handles downloading all attachments
 */
public class MintAttachmentUtils {
	
	// keep a map of transaction IDs whose attachments are pending upload
	public static Map<Long, Boolean> pendingAttachUploads = new HashMap<Long, Boolean>();
	
	/**
	 * Background job that fetches one attachment and hands the result to coreHandler as message
	 * 101, with the RequestDescriptor as its payload. The bitmap may be null, so the receiver has
	 * to handle a failed download.
	 */
	public static class DownloadAttachmentRunnable implements Runnable {
		private MintUtils.RequestDescriptor rd;
		boolean thumbnail;
		public DownloadAttachmentRunnable(MintUtils.RequestDescriptor rd, boolean thumbnail) {
        	this.rd=rd;
			this.thumbnail = thumbnail;
		}
        public void run() {
        	Context context = App.getInstance();
        	// This appends to rd.url in place, so running the same descriptor twice yields
        	// "?type=medium?type=medium". The query string is only added for thumbnails and only
        	// when delegate feature 12 is supported.
        	if(thumbnail && App.getDelegate().supports(Features.FDP_DOCUMENTS)) {
        		rd.url = rd.url + "?type=medium";
        	}
        	// The consumer's width and height are only used for thumbnails. Full-size downloads
        	// override them with the screen size inside downloadAttachment.
        	Bitmap bmp = downloadAttachment(context, rd.url, rd.consumer.getWidth(), rd.consumer.getHeight(), thumbnail);
        	rd.bitmap=bmp;
        	MintUtils.coreHandler.sendMessage(MintUtils.coreHandler.obtainMessage(101, rd));
        }
	}
	
	public static void downloadAttachmentInBackground(MintUtils.RequestDescriptor rd, boolean thumbnail) {
		WorkerThreads.executors.execute(new DownloadAttachmentRunnable(rd, thumbnail));
	}

	/**
	 * Returns null when the device is offline, on any exception, or when decoding fails. It blocks
	 * on network I/O, so it must not be called on the UI thread.
	 */
	public static Bitmap downloadAttachment(Context context, String fileurl, int width, int height, boolean thumbnail) {
		Bitmap bitmap = null;
		HttpGet getRequest = null;
		InputStream stream = null;
		DefaultHttpClient httpclient = null;
		// A full-size image is scaled to screen dimensions, so the caller's width and height only
		// apply to thumbnails.
		if(!thumbnail) {
			width = MintUtils.getScreenWidth();
			height = MintUtils.getScreenHeight();
		}
		try {
			// Before we can load the file, check if the device is online or not.
			ConnectivityManager connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// With no active network the method returns null without trying the request.
			if (info != null && info.isConnectedOrConnecting()) {
				// Now's let load the file from the internet.
				// set the timeout to 10 seconds.
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 10000);
				HttpConnectionParams.setSoTimeout(params, 10000);

				httpclient = new DefaultHttpClient(params);
				BitmapFactory.Options o = new BitmapFactory.Options();
				getRequest = new HttpGet(fileurl);
				// OAuth headers are attached only when delegate feature 11 is supported. Without
				// them an authenticated URL would likely fail to load.
				if(App.getDelegate().supports(Features.OAUTH)) {
					WebService.checkOauthAuthorizationAndAddHeaders(context, getRequest);
				}
				
				// This first ping starts the interval. The second ping, after the body is read,
				// returns the elapsed time that gets recorded as the download metric.
				MintLatencyTracker.ping("downloadAttachment");
				HttpResponse response = httpclient.execute(getRequest);
				stream = response.getEntity().getContent();

				// Now's let's read the file data.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] tmp = new byte[4096];
				int ret = -1;
				// The body is buffered fully in memory because it is decoded twice: once for
				// bounds only and once for pixels. The stream can only be read once.
				while((ret = stream.read(tmp)) > 0) {
					bos.write(tmp, 0, ret);
				}
				byte[] imageData = bos.toByteArray();
				stream.close();

				// Now's let's decode the file. At this point, the image has been downloaded.
				// Let's get the dimensions of the image so we can scale it to what we want.
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				if(thumbnail) {
					// Thumbnails are decoded at full resolution because the server already
					// returned a medium-sized image.
					o.inSampleSize = 1;
					MintLatencyTracker.recordNRMetric("attachment thumbnail download time", "attachment", MintLatencyTracker.ping("downloadAttachment"));
				}
				else {
					// A bounds-only pass fills outWidth and outHeight without allocating pixels,
					// and calculateInSampleSize reads those values. For example, 2000x3000 against
					// a 480x800 screen gives ratios 4.17 and 3.75, so the sample size is 5.
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);
					o.inSampleSize = calculateInSampleSize(o, width, height);
					MintLatencyTracker.recordNRMetric("attachment download time", "attachment", MintLatencyTracker.ping("downloadAttachment"));
				}
				// This must be reset, or the second decode would again return only bounds and a
				// null bitmap.
				o.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);
				if(!thumbnail) {
					// If both dimensions fit within half the screen, the image is scaled to fit
					// half the screen; otherwise it is scaled to fit the full screen. In both cases
					// the aspect ratio is preserved. If bitmap is null here, the
					// NullPointerException is caught below, so the null log that follows only runs
					// for thumbnails.
					if(bitmap.getHeight()<=(height/2) && bitmap.getWidth()<=(width/2)) {
						bitmap = scaleToFit(bitmap,width/2,height/2);
					}
					else {
						bitmap = scaleToFit(bitmap,width,height);
					}
				}
				if(bitmap==null) {
					Log.e("com.lorlemex.core","Bitmap was null when downloading attachment. URL is: "+fileurl);
					MintOmnitureTrackingUtility.tracePage("attachment download failed");
				}
			}
			
		} catch (Exception e) {
			bitmap = null;
			Log.e("com.lorlemex.core","Exception while reading an image:"+fileurl+" Excep:"+e);
		} finally {
	        // abort() releases the connection even after a successful read. The stream may already
	        // be closed, so the close that follows is guarded.
	        if(getRequest != null) {
	         	getRequest.abort();
	        }

			if(stream != null) {
				try {
					stream.close();
				} catch(Exception e) {
					Log.e("com.lorlemex.core","Exception while closing stream:"+fileurl+" Excep:"+e);
				}
			}
		}

		return bitmap;
	}
		
	/**
	 * The map is a static, unsynchronized HashMap. Only the key's presence matters; the Boolean
	 * value is never read. The null check only matters if something outside these methods sets the
	 * field to null.
	 */
	public static void addPendingAttachmentUpload(long txnID) {
		if(pendingAttachUploads == null)
			pendingAttachUploads = new HashMap<Long, Boolean>();
		
		pendingAttachUploads.put(txnID, true);
	}

	
	public static void removePendingAttachmentUpload(long txnID) {
		
		if(pendingAttachUploads != null)
			pendingAttachUploads.remove(txnID);
	}

	
	public static boolean isAttachmentUploadPending(long txnID) {
		// A transaction counts as pending only while its key is present. Removing the key clears
		// the flag.
		return ((pendingAttachUploads != null) && (pendingAttachUploads.get(txnID) != null));
	}

	
	/**
	 * This function decodes an image from file path and scales it to the 
	 * parameters provided
	 * 
	 * @param filePath
	 * @param reqWidth
	 * @param reqHeight
	 * @return scaled Bitmap 
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {

		// Read the input image dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only reads dimensions. The sample size below depends on outWidth and
		// outHeight having been set here.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		Bitmap bmp = null;

		if (filePath != null) {
			ExifInterface ei;
			Matrix mat;
			int orientation;
			try {
				File f = new File(filePath);
				ei = new ExifInterface(f.getPath());

			} catch (IOException e) {
				Log.w("TAG", "-- Error in setting image");
				// An unreadable EXIF block makes the whole decode return null, not an unrotated
				// image.
				return null;
			}
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// The sample size is computed from the unrotated dimensions, so a 90 or 270 degree
			// image is fitted against the requested width and height with the axes swapped.
			int[] orientationParams = calculateRotationParameters(orientation, options, reqWidth, reqHeight, true);
			mat = new Matrix();
			mat.postRotate(orientationParams[0]);

			options.inSampleSize = orientationParams[1];
			// Read the bitmap and create scaled image
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(filePath, options);

			if(bmp != null) {
				int bmpWidth = bmp.getWidth();
				int bmpHeight = bmp.getHeight();
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, mat, true);
			}

		}
		return bmp;
	}
	
	/**
	 * Return the rotation in degrees for the passed in EXIF orientation
	 * 
	 * @param orientation
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @param calculateInSampleSize
	 * @return the required degree of orientation and image sample size
	 */
	private static int[] calculateRotationParameters(int orientation, BitmapFactory.Options options, int reqWidth, int reqHeight, boolean calculateInSampleSize) {
        // Index 0 holds the rotation in degrees and index 1 the sample size. Index 1 stays 0 when
        // calculateInSampleSize is false.
        int[] returnParams = new int[2];
        if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        	returnParams[0] = 90;
        } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        	returnParams[0] = 180;
        } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        	returnParams[0] = 270;
        } else {
        	// Flipped and transposed EXIF orientations fall through here and are treated as no
        	// rotation.
        	returnParams[0] = 0;
        }
        if(calculateInSampleSize) {
        	returnParams[1] = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        return returnParams;
	}
	
	/**
	 * Return the sample size
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		
		return calculateInSampleSize(width, height, reqWidth, reqHeight);
	}
	
	private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		
		int inSampleSize = 1;

		// With a zero requested dimension the ratio is undefined, so a fixed sample size of 2 is
		// used instead.
		if(reqWidth == 0 || reqHeight == 0) {
			inSampleSize = 2;
		} else if (width > reqWidth || height > reqHeight) {
			// Calculate ratios of height and width to requested height and width
			final double widthRatio = (double) width / (double) reqWidth;
			final double heightRatio = (double) height/ (double) reqHeight;
			// Choose the larger ratio as inSampleSize value, so both dimensions
			// of the final image fit within the requested height and width.
			inSampleSize = (int) Math.ceil(widthRatio > heightRatio ? widthRatio : heightRatio);
		}

		return inSampleSize;
	}
	
	private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, false);
	}
	
	/**
	 * Decode and rotate the input stored image and saves back to the destination
	 * file path
	 * 
	 * @param sourceFilePath
	 * @param destFilePath
	 * @return status code of the operation
	 */
	public static int rotateAndSaveImage(String sourceFilePath, String destFilePath) {
		int width = 480;
		int height = 640;
		int bmpWidth;
		int bmpHeight;
		// Return codes: 400 means saved, 401 means bad arguments or a write failure, and 402 means
		// the decode failed.
		int returnCode = 401;
		boolean result = false;
		Bitmap bmp;
		Bitmap rotatedBmp;
		if(sourceFilePath == null || destFilePath == null) {
			return returnCode;
		}
		
		// Clean up once to free some memory
		System.gc();
		
        int displayWidth = MintUtils.getScreenWidth();
        int displayHeight = MintUtils.getScreenHeight();
        
		// The target defaults to 480x640. It is lowered to the display size only when the display
		// is narrower than 1280 or shorter than 720.
		if(displayWidth < 1280) {
			width = displayWidth;
		}
		if(displayHeight < 720) {
			height = displayHeight;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Because inJustDecodeBounds is set, this returns null and only fills outWidth and
		// outHeight.
		bmp = BitmapFactory.decodeFile(sourceFilePath, options);
		
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		bmp = decodeBmpCheckMemory(bmp, sourceFilePath, options, 0);
		if(bmp == null) {
			// Bitmap was not decoded properly
			return 402;
		}
		
		bmpWidth = bmp.getWidth();
		bmpHeight = bmp.getHeight();
		rotatedBmp = rotateBitmap(sourceFilePath, bmp, bmpWidth, bmpHeight);
		
		// Saving back to file
		try{
			File f = new File(destFilePath);
			FileOutputStream out = new FileOutputStream(f);
			// The image is saved as lossless PNG even though the destination path may end in .jpg,
			// and the quality value of 100 is ignored for PNG. A null rotatedBmp lands in the
			// NullPointerException handler. If compress throws, out is not closed.
			result = rotatedBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		}
		catch(IOException ioException) {
			ioException.printStackTrace();
			return returnCode;
		}
		catch(NullPointerException nullPtrException) {
			nullPtrException.printStackTrace();
			return returnCode;
		}

		// Let's recycle all the bitmaps to free memory.
		if(bmp != null) {
			// When no rotation was applied, rotatedBmp is the same object as bmp, so the same
			// bitmap is recycled twice.
			bmp.recycle();
		}
		if(rotatedBmp != null) {
			rotatedBmp.recycle();
		}

		//let's clean up the garbage
		System.gc();

		if(result) {
			return 400;
		} else {
			return returnCode;
		}
		
	}
	
	/**
	 * This method decodes bitmap and checks whether there is out of memory.
	 * The method tries to decode at most 3 times. 
	 * 
	 * @param bmp
	 * @param sourceFilePath
	 * @param options
	 * @param numTries
	 * @return
	 */
	public static Bitmap decodeBmpCheckMemory(Bitmap bmp, String sourceFilePath, BitmapFactory.Options options, int numTries) {
		// Each attempt runs after a gc. After the third OutOfMemoryError the method gives up and
		// returns null. The options are reused unchanged on every attempt, so retries only help if
		// gc frees memory.
		try {
			bmp = BitmapFactory.decodeFile(sourceFilePath, options);
		} catch (OutOfMemoryError e) {
			System.gc();
			numTries ++;

			if (numTries > 2) {
				// if it has failed 3 times, then we are not going to try again.
				bmp = null;
			} else {
				bmp = decodeBmpCheckMemory(bmp, sourceFilePath, options, numTries);
			}
		}
		return bmp;
	}
	
	/**
	 * Rotate the input bitmap according to its EXIF orientation
	 * 
	 * @param sourceFilePath
	 * @param bmp
	 * @param bmpWidth
	 * @param bmpHeight
	 * @return rotated Bitmap
	 */
	private static Bitmap rotateBitmap(String sourceFilePath, Bitmap bmp, int bmpWidth, int bmpHeight) {
		
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap rotatedBmp = null;
			Matrix mat;
			int orientation = 0;
			try {
			    // If EXIF cannot be read, orientation stays 0, which maps to no rotation.
			    ExifInterface ei = new ExifInterface(sourceFilePath);
			    orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			                                      ExifInterface.ORIENTATION_NORMAL);

			} catch(IOException e) {
			        Log.w("TAG","-- Error in setting image");
			}

			int[] orientationParams = calculateRotationParameters(orientation, options, bmpWidth, bmpHeight, false);
            if(orientationParams[0] != 0) {
            	mat = new Matrix();
            	mat.postRotate(orientationParams[0]);
            	// decode the rotated bitmap
            	rotatedBmp = rotateBmpCheckMemory(bmp, rotatedBmp, bmpWidth, bmpHeight, mat, 0);
            	if(rotatedBmp != null) {
            		bmp = rotatedBmp;
            	}
            }
       return bmp;
	}
	
	/**
	 * This method creates rotated bitmap and checks whether there is out of memory.
	 * The method tries to create it at most 3 times.
	 * 
	 * @param bmp
	 * @param rotatedBmp
	 * @param bmpWidth
	 * @param bmpHeight
	 * @param mat
	 * @param numTries
	 * @return
	 */
	private static Bitmap rotateBmpCheckMemory(Bitmap bmp, Bitmap rotatedBmp, int bmpWidth, int bmpHeight, Matrix mat, int numTries) {
		// This uses the same three-attempt OutOfMemoryError retry as decodeBmpCheckMemory, but for
		// the rotation copy.
		try {
			rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, mat, true);
		} catch (OutOfMemoryError e) {
			System.gc();
			numTries ++;

			if (numTries > 2) {
				// if it has failed 3 times, then we are not going to try again.
				return null;
			} else {
				rotatedBmp = rotateBmpCheckMemory(bmp, rotatedBmp, bmpWidth, bmpHeight, mat, numTries);
			}
		}
		return rotatedBmp;
	}
	
	/**
	 * @param context
	 * @param transactionId
	 * @return the file path of the attahcment thumbnail of the transaction on success and null on failure
	 */
	public static String getAttachmentThumbnailFilePath(Context context, long transactionId, boolean renameForManualUpload) {
		String filepath = null;
		File mediaStorageDir = context.getCacheDir();

		//Create the directory if it doesn't extst
		if ((mediaStorageDir.exists() || mediaStorageDir.mkdirs())) {
			//Prepare the filename to write the file out to
			filepath = mediaStorageDir.getPath() + File.separator + Long.toString(transactionId) + "_" + Long.toString(System.currentTimeMillis());
			filepath = (renameForManualUpload)? (filepath + "_manual.jpg"): filepath + ".jpg";
		}
		return filepath;
	}
	
	/**
	 * @param context
	 * @param transactionId
	 * @return the file path of the attahcment of the transaction on success and null on failure
	 */
	public static String getAttachmentFilePath(Context context, long transactionId, boolean renameForManualUpload) {
		String filepath = null;
		//Check if external storage is not mounted, bail out
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
			return filepath;

		//Try to get the directory where the file would be stored on the external storage
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), App.getDelegate().getAttachmentsFolderName());
		
		//Create the directory if it doesn't extst
		if ((mediaStorageDir.exists() || mediaStorageDir.mkdirs())) {
			//Prepare the filename to write the file out to
			filepath = mediaStorageDir.getPath() + File.separator + Long.toString(transactionId) + "_" + Long.toString(System.currentTimeMillis());
			filepath = (renameForManualUpload)? (filepath + "_manual.jpg"): (filepath + ".jpg");
		}

		return filepath;
	}
	
}
