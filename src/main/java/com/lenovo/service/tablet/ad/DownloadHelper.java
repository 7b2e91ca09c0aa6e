package com.lenovo.service.tablet.ad;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.lenovo.service.tablet.data.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 功能：下载工具类 参数：无 返回值：无
 */
public class DownloadHelper {
	/** The sd path. */
	private String sdPath = Util.getSDPath() + "/";
	/**
	 * All files live in a LeService folder on external storage. The path ends with "/", so file
	 * names are appended directly.
	 */
	private String dirPath = sdPath + "LeService/";

	public String getDirPath() {
		return dirPath;
	}

	/**
	 * 功能：判断文件是否存在 参数：filePath 返回值：boolean
	 */
	public boolean isFileExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * 功能：判断图片文件是否存在 参数：imageFileName 返回值：boolean
	 */
	public boolean isImageFileExist(String imageFileName) {
		File file = new File(dirPath + getImageFileName(imageFileName));
		return file.exists();
	}

	/**
	 * 功能：获得文件名 参数：imageFileName 返回值：imageFileName.replace(".", "_")
	 */
	public String getImageFileName(String imageFileName) {
		// This maps a name to its stored form, so "ad.png" becomes "ad_png" and null becomes "".
		// isImageFileExist and saveFile use this form, while createSDFile and downFile use the
		// name as given.
		return imageFileName != null ? imageFileName.replace(".", "_") : "";
	}

	/**
	 * Creates the sd file.
	 * 
	 * @param fileName
	 *            the file name
	 * @return the file
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(dirPath + fileName);
		Log.e("file path", dirPath + fileName);
		// If the file already exists this returns false, and the later FileOutputStream overwrites
		// it.
		file.createNewFile();
		return file;
	}

	/**
	 * Creates the sd dir.
	 * 
	 * @return the file
	 */
	public File createSDDir() {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			// mkdirs also creates any missing parent folders.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Write2 sd from input.
	 * 
	 * @param fileName
	 *            the file name
	 * @param input
	 *            the input
	 * @return the file
	 */
	public File write2SDFromInput(String fileName, InputStream input) {
		// Returns null when the folder or file cannot be created, or when a read or write fails;
		// a partly written file is then deleted, so a later download does not take it as done.
		File file = null;
		OutputStream output = null;
		try {
			File dir = createSDDir();
			System.out.println("directory in the sd card:" + dir.exists());
			file = createSDFile(fileName);
			System.out.println("file in the sd card:" + file.exists());

			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			output.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
			}
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * （1）实现从URL下载到本地的文件操作，在进行文件操作时，常用流来进行，分别有字节流和字符流，是为了方便对文件的操作。字节流是抽象类为InputStream
	 * 和OutputStream,字符流为Reader 和Writer。他们都有本地还有远程操作。 （2）由于图片等是属于二进制的文件，因此这里用字节流
	 * 来进行操作。 这里将很多功能模块化，是为了方便使用。
	 * 
	 * @param urlStr the url str
	 * @param fileName the file name
	 * @return the int
	 */
	public int downFile(String urlStr, String fileName) {
		// Returns 1 if the file already exists and nothing is fetched, 0 after writing it, and -1
		// when the connection, the file creation or the transfer fails.
		InputStream inputStream = null;
		try {
			// 判断文件是否已经存在
			if (isFileExist((dirPath + fileName))) {
				return 1;
			} else {
				// 调用getInputStreamFromUrl()，作为参数传入，通过URL返回一个输入流
				inputStream = getInputStreamFromUrl(urlStr);
				File resultFile = write2SDFromInput(fileName, inputStream);
				if (resultFile == null) {
					return -1;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}
	
	/**
	 * 注意：1）在使用URL之前进行URL类的实例化。
	 * （2）由于URL的局限性，因此由openStream()
	 * 得到的将是InputStream的实例化对象，而不能由此改变其上行传输参数，而是由openConnection()
	 * 返回一个URLConnection类的实例化对象，在配合HttpURLConnection类完成更多的的网络连接操作，因此使用URLConnection可以更方便。
	 * 在OutputStream构建时，由于远程连接只传递字节流数据，因此采用字节流来进行。
	 * 
	 * @param urlStr  the url str
	 * @return the input stream from url
	 * @throws MalformedURLException
	 *             the malformed url exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public InputStream getInputStreamFromUrl(String urlStr)
			throws IOException {
		// 使用URL的实例化形式表示远程的一个文件
		URL url = new URL(urlStr);
		// 声明网络连接对象
		HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
		// 返回文件的输入流对象
		InputStream inputStream = urlCon.getInputStream();
		// The caller closes this stream. An HTTP error status makes getInputStream throw.
		return inputStream;
	}

	public void saveFile(Drawable dw, String fileName) {
		fileName = getImageFileName(fileName);

		try {

			// Only a BitmapDrawable can be saved. Any other drawable, an unmounted card or an I/O
			// error ends in the empty catch and writes nothing.
			BitmapDrawable bd = (BitmapDrawable) dw;

			Bitmap bm = bd.getBitmap();

			if (dirPath != null) {
				Log.e("dir path", dirPath);
			} else {
				Log.e("dir path", "null");
			}
			String sdStatus = Environment.getExternalStorageState();

			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				// 打开(或创建)文件夹
				String path = dirPath + fileName;

				File file = null;
				file = new File(dirPath);

				File fileIm = new File(path);

				if (!file.exists()) {// 如果文件夹不存在

					file.mkdir(); // 创建文件夹

				}

				if (!fileIm.exists()) {
					fileIm.createNewFile();

				}

				BufferedOutputStream bos = null;

				bos = new BufferedOutputStream(new FileOutputStream(fileIm));

				// The image is always written as JPEG at quality 100, whatever the file name
				// suggests.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

				bos.flush();

				bos.close();
			}

		}

		catch (Exception e) {

		}
	}
}
