/*
 * Turns captured camera bytes, or an existing image file, into a size-limited and watermarked JPEG
 * or WebP photo, tags it with GPS EXIF and registers it as an attachment record. savePhotoWithInfo
 * and saveImageCopy follow one path: search for a sample size and quality that fit a byte limit,
 * decode, draw either listener-supplied or layer-configured watermark text, write the file, then
 * call writeExifGps and addRecord. A temp mode instead parks the raw photo beside a side file of
 * packed info, and savePendingPhotos later copies such photos into the record's photo folder. The
 * painters draw text through drawTextLine and, for the listener watermark, a box through
 * drawBackgroundBox; both replace the bitmap on every call. Sizes go through dpToPx, which scales
 * by the maxImageSide left by the last watermark call and needs an Activity context from
 * setContext, while textLines is a shared buffer that wrapText fills and callers clear first.
 */
package main.java.com.mz_map_adjunct.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.cache.JsonWrapper;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.common.NumberParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is meant to be used, obtained through getInstance, because the constructor is
 * private and the drawing state lives on the instance.
 */
public class CameraUtil {
	/**
	 * Time of the previous logElapsed call; it starts at 0, so the first logged value is the whole
	 * current epoch time in milliseconds.
	 */
	private static long lastTimeMillis;
	/**
	 * Must be set through setContext before any watermarking, and must be an Activity, since
	 * dpToPx casts it to read the window's display size.
	 */
	private Context context;
	private static CameraUtil instance = null;
	/**
	 * Gives a 14-digit stamp from year down to second, used as the record's creation time.
	 */
	public static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Fallback name pattern returned by getGuidPattern; getGuidPattern overwrites it for any
	 * configured table, and the new value then stays for later calls.
	 */
	private static String guidTemplate = "[mzguid]_[timestamp]";
	/**
	 * Used only by the temp-mode save and by savePendingPhotos; the other save paths derive
	 * quality from the chosen sample size instead.
	 */
	public static int jpegQuality = 100;			//bitmap保存jpeg质量压缩比0-100
	/**
	 * Byte limit an ordinary photo's compressed JPEG must meet during the sample-size search.
	 */
	public static int maxImageBytes = 1048576; // 1024*1024
	/**
	 * Stricter limit, used when the file path contains ATTENDANCE or attendance.
	 */
	public static int attendanceMaxBytes = 100 * 1024; // 100kb
	/**
	 * Any value other than 0 or 1 makes the full save paths open no output stream, so no image is
	 * written.
	 */
	public static int imageFormat = 0;				//照片保存的格式，0为jpeg,1为webp
	/**
	 * Longer side of the bitmap last passed to addWatermark or applyMapWatermark; dpToPx scales by
	 * it, and it keeps its value between calls, so addInfoWatermark uses whatever was set last.
	 */
	private float maxImageSide;
	/**
	 * Supplies listener-defined watermark entries per table and is told when a photo record is
	 * stored; may be null.
	 */
	public PhotoCallback listener = null;
	/**
	 * Placeholder names accepted in layer watermark templates as [#NAME#]; filled by getInstance.
	 */
	public static ArrayList<String> exifKeys;
	/**
	 * Up to seven fraction digits and no forced integer digit, so 116.5 prints as 116.5 and 0.5 as
	 * .5.
	 */
	public DecimalFormat decimalFormat = new DecimalFormat(".#######");
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Used as the background box colour in applyMapWatermark; a background entry in the map
	 * overwrites it and the new value stays for later calls.
	 */
	public String textColor = "#99FFFFFF";
	/**
	 * Date-only format for the time line of the generic info watermark.
	 */
	public SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy年MM月dd日");
	private CameraUtil(){}
	/**
	 * Output buffer for wrapText, which only appends; every caller clears it before wrapping one
	 * string and then copies the lines out.
	 */
	public List<String> textLines = new ArrayList<String>();
	
	/**
	 * Creates the shared instance on the first call and builds exifKeys at the same time; the
	 * context and listener must still be set separately.
	 */
	public static CameraUtil getInstance() {
		if(instance == null) {
			instance = new CameraUtil();
			instance.initExifKeys();
		}
		return instance;
	}
	
	
	/*初始化支持的Exif标签*/
	public static void initExifKeys() {
		// Replaces the list on every call, so calling it again resets it to these sixteen keys.
		exifKeys = new ArrayList<String>();
		exifKeys.add("DeviceType");
		exifKeys.add("DeviceModel");
		exifKeys.add("CMOSW");
		exifKeys.add("CMOSH");
		exifKeys.add("WIDTH");
		exifKeys.add("HEIGHT");
		exifKeys.add("LON");
		exifKeys.add("LAT");
		exifKeys.add("AAltitude");//AbsoluteAltitude 海拔
		exifKeys.add("RAltitude");//RelativeAltitude 相对高度
		exifKeys.add("TIME");
		exifKeys.add("PitchDegree");
		exifKeys.add("RollDegree");
		exifKeys.add("YawDegree");
		exifKeys.add("FocalLength");
		exifKeys.add("USERNAME");
	}
	
	/*解析定制信息*/
	public static LinkedHashMap<String, String> parseJsonToMap(String json) {
		// Keys keep the order the JSON iterator yields them; invalid JSON is logged and the
		// returned map holds whatever was added before the failure, usually nothing.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		
		JSONObject root;
		try {
			root = new JSONObject(json);
			Iterator<String> iterator = root.keys();
			
			if(iterator != null){
                while (iterator.hasNext()) {
                    String pr = iterator.next();
                    map.put(pr, root.getString(pr));
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("CameraUtil", "解析附件定制信息失败：定制信息不是正确JSON格式");
		}
		
		return map;
	}
	
	private static void logElapsed(String message)
	{
		// Logs the time since the previous call and restarts the clock, so consecutive calls
		// measure the steps between them.
		long now = System.currentTimeMillis();
		long elapsed = now - lastTimeMillis;
		lastTimeMillis = System.currentTimeMillis();
		Log.i("TAG", message + "，使用时间：" + elapsed);
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setListener(PhotoCallback listener) {
		this.listener = listener;
	}
	
	public void clearListener() {
		listener = null;
	}

	/**
	 * 保存拍摄的照片
	 * @param imageByte
	 * @param filePath
	 * @param location
	 * @param tableName
	 * @param guid
	 * @param string 
	 */
	public void savePhotoWithInfo(byte[] imageByte, String filePath, Location location, String tableName, String guid, String string) {
		// The last argument picks the mode: empty runs the full save below, the temp-mode constant
		// parks the raw photo in the table's temporary folder, and any other value does nothing.
		if (imageByte == null)
			return;

		if(TextUtils.isEmpty(string)) {
			// 处理照片
			logElapsed("开始保存图片");
			
			// Taken before processing, so the record's creation time is when saving began.
			String fileTime = CameraUtil.fileNameFormat.format(new Date(System.currentTimeMillis()));
			String gnrmc = AppSettings.getInstance().getPreferenceString("takePictureInfo");
			// The digest covers the original camera bytes, before resizing or watermarking, and is
			// packed with the location and stored picture info into the bytes appended to the file
			// later.
			String md5 = md5(imageByte);
			String fileOut = filePath;
			ExifInfo exifInfo = new ExifInfo(location, md5, gnrmc);
			byte[] exifMsg = exifInfo.toBytes();
			logElapsed("处理加密信息");
			// Full-resolution decode used for the size search; the final bitmap is decoded again
			// below with the chosen sample size.
			Bitmap map = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
			
			// Tries i from 1 to 9 at JPEG quality 100 − 5i, first on the full bitmap and, from i =
			// 2, also on a copy decoded at inSampleSize i; the first i that fits becomes
			// sampleSize, and if none fits it stays 1. A photo too big at quality 95 and at
			// full-size quality 90, but small enough at quality 90 with inSampleSize 2, gets
			// sampleSize 2 and is later saved at quality 90.
			int sampleSize = 1;
			// Attendance photos are recognised only by this substring of the path and use the 100
			// KB limit instead of the general one.
			if(filePath.contains("ATTENDANCE") || filePath.contains("attendance")) {
				//考勤照片限定大小在100kb以内
				for (int i = 1; i < 10; i++) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					map.compress(Bitmap.CompressFormat.JPEG, 100 - i * 5, baos);
					if(baos.toByteArray().length <= attendanceMaxBytes) {
						sampleSize = i;
						break;
					} else if(i > 1) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = i;
						Bitmap bmp = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);
						baos.reset();
						bmp.compress(Bitmap.CompressFormat.JPEG, 100 - i * 5, baos);
						if(baos.toByteArray().length <= attendanceMaxBytes) {
							sampleSize = i;
							break;
						}
					}
				}
			} else {
				for (int i = 1; i < 10; i++) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					map.compress(Bitmap.CompressFormat.JPEG, 100 - i * 5, baos);
					if(baos.toByteArray().length <= maxImageBytes) {
						sampleSize = i;
						break;
					} else if(i > 1) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = i;
						Bitmap bmp = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);
						baos.reset();
						bmp.compress(Bitmap.CompressFormat.JPEG, 100 - i * 5, baos);
						if(baos.toByteArray().length <= maxImageBytes) {
							sampleSize = i;
							break;
						}
					}
				}
			}
			// Final decode at the chosen sample size; saving reuses sampleSize for quality, so a
			// photo that fit at step i is written at quality 100 − 5i.
			BitmapFactory.Options btmfc = new BitmapFactory.Options();
			btmfc.inSampleSize = sampleSize;
			map = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, btmfc);
			
			// Records whether listener entries were drawn; when they were, the layer watermark
			// below is skipped, so the two never stack.
			boolean watermarkAdded = false;
			
			// 获取定制信息
			if(listener != null) {
				// The listener's watermark settings for this table; only a non-empty map is drawn.
				HashMap<String, String> mapInfo = listener.getWatermarkInfo(tableName);
				if(mapInfo != null && mapInfo.size() > 0) {
					map = applyMapWatermark(map, mapInfo);
					watermarkAdded = true;
				}
			}
			
			// Layer watermarking needs both a table name and a record id, and the id must match
			// exactly one row.
			if (!watermarkAdded && !TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(guid)) {
				CheckErrorRecord addRecord = null;
				if(!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(guid)){
					TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
					if (tableInfo != null) {
						String guidStr = null;
						// An id such as abc_2 is cut at the first underscore to abc before
						// matching the mzguid column; an id without an underscore is used whole.
						if(guid.contains("_")){
							String[] temp = guid.split("_");
							guidStr = temp[0];
						}else {
							guidStr = guid;
						}
						// Single quotes are doubled so the id stays inside the SQL string literal.
						QueryResult queryResult = tableInfo.query("*", "mzguid = '" + guidStr.replace("'", "''") +"'");
						if (queryResult.getCount() == 1) {
							addRecord = queryResult.getRecord(0);
						}
					}
				}
				if(addRecord != null)
					map = addWatermark(map, location, exifInfo, addRecord);
			}

			logElapsed("byte数组转图片");

			FileOutputStream fos = null;
			// 写出照片
			try {
				// Creates an empty file first when none exists; the stream below then overwrites
				// it.
				File file = new File(filePath);
				if (!file.exists()) {
					if (file.isDirectory()) {
						file.mkdirs();
					} else {
						file.createNewFile();
					}
				}

				// The compressed image is written first and the packed info bytes follow it in the
				// same stream, so the info forms the file's tail that readAppendedInfo reads from
				// the end.
				if(imageFormat == 0) {
					//jpeg格式的
					fos = new FileOutputStream(filePath);
					map.compress(Bitmap.CompressFormat.JPEG, 100 - sampleSize * 5, fos);
					logElapsed("bitmap 保存 jpeg");
					fos.write(exifMsg);
					logElapsed("webp 追加加密信息并关闭");
				} else if(imageFormat == 1) {
					//webp格式的
					fileOut = filePath.substring(0, filePath.lastIndexOf(".")) + ".webp";
					fos = new FileOutputStream(fileOut);
					
					map.compress(Bitmap.CompressFormat.WEBP, 100 - sampleSize * 5, fos);
					logElapsed("bitmap 保存 webp");
					fos.write(exifMsg);
					logElapsed("webp 追加加密信息并关闭");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Flushed and closed here so the file is complete before writeExifGps opens it
				// again.
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			writeExifGps(fileOut, location);
			logElapsed("设置exif");

			// Registers the attachment as type 1; if the file is missing, addRecord passes an
			// empty list to the manager.
			addRecord(1, fileOut, location, tableName, guid, fileTime, gnrmc, listener);
			logElapsed("保存附件记录");
			
		} else if (string.equalsIgnoreCase(AdjunctConstants.SAVE_MODE_TEMP)) {
			// 将图片从内存取出并写入到文件中
			FileOutputStream outImageStream = null, outInfoStream = null;
			try {
				// 获定制信息
				String gnrmc = AppSettings.getInstance().getPreferenceString("takePictureInfo");
				long currentTimeMillis = System.currentTimeMillis();
				// Temp photos go to '<workspace>/<table>临时/照片/' and are named by the capture time
				// in milliseconds; savePendingPhotos relies on that numeric name.
				String fileName = AppSettings.getInstance().getWorkspaceDir() + "/" + tableName + "临时/照片/";
				File picDir = new File(fileName);
				if (!picDir.exists()) {
					picDir.mkdirs();
				}

				File pictureFile = new File(fileName + currentTimeMillis + ".jpg");
				pictureFile.createNewFile();

				Bitmap map = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

				outImageStream = new FileOutputStream(pictureFile);

				// No size search and no watermark in this mode; the photo is stored at jpegQuality
				// as decoded.
				map.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outImageStream);

				ExifInfo exifInfo = new ExifInfo(location, md5(imageByte), gnrmc);
				// The same millisecond used in both file names is stored in the info, so
				// savePendingPhotos can recover the capture time from it.
				exifInfo.setTime(currentTimeMillis);
			
				byte[] exifMsg = exifInfo.toBytes();

				// 将加密信息写入到文件
				File msgFile = new File(fileName + currentTimeMillis + "加密信息.txt");
				outInfoStream = new FileOutputStream(msgFile);
				InputStream inStream = new ByteArrayInputStream(exifMsg);

				byte[] bb = new byte[1024];
				int len;
				while ((len = inStream.read(bb)) != -1) {
					outInfoStream.write(bb, 0, len);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (outImageStream != null) {
					try {
						outImageStream.flush();
						outImageStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (outInfoStream != null) {
					try {
						outInfoStream.flush();
						outInfoStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 增加水印
	 * @param map
	 * @param location
	 * @param exifInfo
	 * @param checkErrorRecord 
	 * @return
	 */
	public Bitmap addWatermark(Bitmap map, Location location, ExifInfo exifInfo, CheckErrorRecord checkErrorRecord) {
		// Records the photo's longer side first so every dpToPx call below scales to this image. A
		// layer with the watermark flag and a template gets that template drawn; the flag with an
		// empty template, or no flag while the info-watermark preference is on, gets
		// addInfoWatermark; otherwise the bitmap comes back unchanged.
		maxImageSide = maxSide(map);
		
		String tableName = checkErrorRecord.getTableName();
		// getTable is used without a null check, so the record's table must be configured.
		LayerFieldInfo layerInfo = ConfigManager.getInstance().getTable(tableName).getLayerFieldInfo();
		boolean layer = layerInfo.hasWatermark();
		
		boolean needWatermark = AppSettings.getInstance().getBoolean(AdjunctConstants.KEY_INFO_WATERMARK, false);
		
		if(layer) {
			HashMap<String, String> exifMap = buildExifMap(location, exifInfo, exifInfo.getPictureInfo());
			String watermark = layerInfo.getWatermark();
			
			if(!TextUtils.isEmpty(watermark)) {
				String textDirection = layerInfo.getWatermarkDirection(), textSize = layerInfo.getWatermarkSize(), textColor = layerInfo.getWatermarkColor(), textAlpha = layerInfo.getWatermarkAlpha();
				// A blank position defaults to 1 (top left) and a blank alpha to 100, which maps
				// to fully opaque.
				if(TextUtils.isEmpty(textDirection)){
					textDirection = "1";
				}
				if(TextUtils.isEmpty(textAlpha)){
					textAlpha = "100";
				}
				
				layerInfo.getWatermarkTimeFormat();
				layerInfo.isSeparateLine();
				
				// Field placeholders match only the all-upper or all-lower spelling, upper first:
				// for field Name, [NAME] or [name] becomes the record's text while [Name] stays as
				// written; if both spellings appear, only [NAME] is replaced.
				ArrayList<FieldInfo> fieldInfos = layerInfo.getFields();
				for (int i = 0; i < fieldInfos.size(); i++) {
					String fieldName = fieldInfos.get(i).name;
					if(watermark.contains("["+ fieldName.toUpperCase() +"]")){
						watermark = watermark.replace("["+fieldName.toUpperCase() + "]", checkErrorRecord.getFieldText(fieldName));
					}else if(watermark.contains("["+fieldName.toLowerCase()+"]")){
						watermark = watermark.replace("["+fieldName.toLowerCase()+"]", checkErrorRecord.getFieldText(fieldName));
					}
				} 
				
				// [#KEY#] placeholders look up the upper-cased key in exifMap, which holds only
				// LON, LAT, TIME, PITCHDEGREE, ROLLDEGREE and YAWDEGREE; any other listed key,
				// such as [#USERNAME#], becomes an empty string.
				for (int i = 0; i < exifKeys.size(); i++) {
					String string = exifKeys.get(i);
					if(watermark.contains("[#" + string + "#]")) {
						String value = exifMap.get(string.toUpperCase());
						if(value == null) value = "";
						watermark = watermark.replace("[#" + string + "#]", value);
					}
				}
				
				// All three values are parsed in one try, so a size that fails to parse stops
				// before colour and alpha are read, leaving size 12, red and alpha 0. Alpha is a
				// transparency percentage: 30 becomes (100 − 30) / 100 × 255 = 178.5, cast to 178
				// when set; 100 or more becomes 255.
				float fSize = 12, fAlapha = 0;
				String fontColor = "#FF0000";
				try {
					fSize = Float.parseFloat(textSize);
					if(!TextUtils.isEmpty(textColor)) fontColor = textColor;
					fAlapha = Float.parseFloat(textAlpha);
					if(fAlapha >= 100) {
						fAlapha = 255;
					} else {
						fAlapha = (100 - fAlapha) / 100 * 255;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Font size in dp, converted to pixels and scaled to this photo through
				// maxImageSide.
				int size = dpToPx(context, fSize);
				Bitmap newBmp = map;
				
				Paint fillPaint = createFillPaint(size, fontColor, newBmp);
				
				fillPaint.setAlpha((int) fAlapha);
				
				Rect rect = new Rect();
				
				// Multi-line template: each line wider than the bitmap minus 20 dp on each side is
				// split by wrapText, whose output arrives in textLines, cleared first because
				// wrapText only appends.
				if(watermark.contains("\n")){
					//多行文字
					String[] split = watermark.split("\n");
					List<String> list = Arrays.asList(split);
					List<String> watermarkList = new ArrayList<String>();
					for (int i = 0; i < list.size(); i++) {
						String string = list.get(i);
						Rect textBounds = new Rect();
						fillPaint.getTextBounds(string, 0, string.length(), textBounds);
						int w = textBounds.width();
						
						int dstWidth = newBmp.getWidth() - dpToPx(context, 20f) - dpToPx(context, 20f);
						if(w > dstWidth) {
							textLines.clear();
							wrapText(fillPaint, string, dstWidth);
							
							watermarkList.addAll(textLines);
						} else {
							watermarkList.add(string);
						}
					}
					
					// textTop keeps the first line's rect.top, the distance from baseline up to
					// the glyph top and usually negative; subtracting it below moves each baseline
					// down so y marks the top of the text.
					double y = 0;
					double textTop = 0;
					
					for (int i = 0; i < watermarkList.size(); i++) {
						String str = watermarkList.get(i);
						fillPaint.getTextBounds(str, 0, str.length(), rect);
						
						if(i == 0) {
							textTop = rect.top;
						}
						
						// Positions form a 3×3 grid: 1–3 top, 4–6 middle, 7–9 bottom, each row
						// left, centre and right, and later lines step down by line height plus 10
						// px. Middle rows start half the lines above centre with integer division:
						// height 1000, line height 40 and three lines give (1000 + 40) / 2 = 520,
						// so lines at 470, 520 and 570. Bottom rows start n − 1 steps above the 20
						// dp bottom margin so the last line ends there.
						int x = 0;
						if(TextUtils.isEmpty(textDirection)){
							continue;
						}else if(textDirection.equals("1")) {
							x = dpToPx(context, 20f);
							int dp = dpToPx(context, 20f);
							if (i == 0) {
								y = dp;
							} else {
								y = y + rect.height() + 10;
							}
						} else if(textDirection.equals("2")) {
							x = (newBmp.getWidth() - rect.width()) / 2;
							int dp = dpToPx(context, 20f);
							if(i == 0) {
								y = dp;
							} else {
								y = y + rect.height() + 10;
							}
						}else if(textDirection.equals("3")) {
							x = newBmp.getWidth() - rect.width() - dpToPx(context, 20f);
							int dp = dpToPx(context, 20f);
							if(i == 0) {
								y = dp;
							} else {
								y = y + rect.height() + 10;
							}
						}else if(textDirection.equals("4")) {
							x = dpToPx(context, 20f);
							int y1 = (newBmp.getHeight() + rect.height()) / 2;
							if(i == 0) {
								y = y1 - ((rect.height() + 10) * (watermarkList.size() / 2));
							} else {
								y = y + rect.height() + 10;
							}
						}else if(textDirection.equals("5")) {
							x = (newBmp.getWidth() - rect.width()) / 2;
							int y1 = (newBmp.getHeight() + rect.height()) / 2;
							if(i == 0) {
								y = y1 - ((rect.height() + 10) * (watermarkList.size() / 2));
							} else {
								y = y + rect.height() + 10;
							}
						}else if(textDirection.equals("6")){
							x = newBmp.getWidth() - rect.width() - dpToPx(context, 20f);
							int y1 = (newBmp.getHeight() + rect.height()) / 2;
							if(i == 0) {
								y = y1 - ((rect.height() + 10) * (watermarkList.size() / 2));
							} else {
								y = y + rect.height() + 10;
							}
						}else if(textDirection.equals("7")) {
							x = dpToPx(context, 20f);
							int dp = newBmp.getHeight() - dpToPx(context, 20f);
							if(i == 0) {
								y = dp - ((rect.height() + 10) * (watermarkList.size() - 1));
							} else {
								y = y + rect.height() + 10;
							}
						}else if(textDirection.equals("8")) {
							x = (newBmp.getWidth() - rect.width()) / 2;
							int dp = newBmp.getHeight() - dpToPx(context, 20f);
							
							if(i == 0) {
								y = dp - ((rect.height() + 10) * (watermarkList.size() - 1));
							} else {
								y = y + rect.height() + 10;
							}
						}else if(textDirection.equals("9")) {
							x = newBmp.getWidth() - rect.width() - dpToPx(context, 20f);
							int dp = newBmp.getHeight() - dpToPx(context, 20f);
							if(i == 0) {
								y = dp - ((rect.height() + 10) * (watermarkList.size() - 1));
							} else {
								y = y + rect.height() + 10;
							}
						}
						
						// drawTextLine recycles the bitmap it receives and returns a new copy, so
						// newBmp must be reassigned after every line.
						if(textTop != 0) {
							newBmp = drawTextLine(context, newBmp, str, fillPaint, rect, x, (int) (y - textTop));
						} else {
							newBmp = drawTextLine(context, newBmp, str, fillPaint, rect, x, (int) y);
						}
					}
				}else {
					//单行文字
					String key = watermark;
					fillPaint.getTextBounds(key, 0, key.length(), rect);
					int x = 0, y = 0;
					if(TextUtils.isEmpty(textDirection)){
					}else if(textDirection.equals("1")) {
						x = dpToPx(context, 24f);
						y = dpToPx(context, 30f);
					}else if(textDirection.equals("2")) {
						x = (map.getWidth() - rect.width()) / 2;
						y = dpToPx(context, 30f);
					}else if(textDirection.equals("3")) {
						x = map.getWidth() - rect.width() - dpToPx(context, 30f);
						y = dpToPx(context, 30f);
					}else if(textDirection.equals("4")) {
						x = dpToPx(context, 24f);
						y = (map.getHeight() + rect.height()) / 2;
					}else if(textDirection.equals("5")) {
						x = (map.getWidth() - rect.width()) / 2;
						y = (map.getHeight() + rect.height()) / 2;
					}else if(textDirection.equals("6")) {
						x = map.getWidth() - rect.width() - dpToPx(context, 30f);
						y = (map.getHeight() + rect.height())/ 2;
					}else if(textDirection.equals("7")) {
						x = dpToPx(context, 30f);
						y = map.getHeight() - dpToPx(context, 30f);
					}else if(textDirection.equals("8")) {
						x = (map.getWidth() - rect.width()) / 2;
						y = map.getHeight() - dpToPx(context, 30f);
					}else if(textDirection.equals("9")) {
						x = map.getWidth() - rect.width()  - dpToPx(context, 30f);
						y = map.getHeight() - dpToPx(context, 30f);
					}
					// Same top alignment as the multi-line case, using this line's own rect.top.
					if(rect.top != 0) {
						newBmp = drawTextLine(context, newBmp, key, fillPaint, rect, x, y - rect.top);
					} else {
						newBmp = drawTextLine(context, newBmp, key, fillPaint, rect, x, y);
					}
				}
				
				return newBmp;
			}else {//没有水印文字时使用通用水印
				map = addInfoWatermark(map, location, exifInfo, checkErrorRecord);
			}
		} else {
			if(needWatermark) {
				map = addInfoWatermark(map, location, exifInfo, checkErrorRecord);
			}
			return map;
		}
		
		return map;
	}

	/**
	 * 读取文件末尾追加的信息，长度记录在倒数第4个字节处
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static byte[] readAppendedInfo(String path) throws IOException {
		// The size of the tail block sits in the two bytes starting four bytes before the end,
		// decoded by ByteUtil.bytesToShort; the block is then the last length bytes of the file,
		// so it must include that size field. Returns null when the path is not an existing file;
		// errors while reading are logged, not thrown.
		File file = new File(path);
		byte[] info = null;
		if (file.exists() && file.isFile()) {
			RandomAccessFile randomFile = null;
			try {
				randomFile = new RandomAccessFile(file, "r");
				randomFile.seek(randomFile.length() - 4L);
				byte[] lengthBytes = new byte[2];
				randomFile.read(lengthBytes);
				short length = ByteUtil.bytesToShort(lengthBytes);
				randomFile.seek(randomFile.length() - length);
				info = new byte[length];
				randomFile.read(info);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (randomFile != null) {
					randomFile.close();
				}
			}
		}
		return info;
	}

	/**
	 * 重新保存已有的照片
	 * @param filePath
	 * @param location
	 * @param tableName
	 * @param guid
	 */
	public void saveImageCopy(String filePath, Location location, String tableName, String guid) {
		// Re-encodes an existing file through the same size search and listener watermark as
		// savePhotoWithInfo, but appends no info bytes and draws no layer watermark. Only paths
		// ending in .jpg, .png or .webp are handled; a missing file still goes on to writeExifGps
		// and addRecord.
		if (TextUtils.isEmpty(filePath))
			return;
		if(!filePath.endsWith(".jpg") && !filePath.endsWith(".png") && !filePath.endsWith(".webp")) {
			return;
		}

		// 处理照片
		logElapsed("开始保存图片");
		
		String fileTime = CameraUtil.fileNameFormat.format(new Date(System.currentTimeMillis()));
		String gnrmc = AppSettings.getInstance().getPreferenceString("takePictureInfo");
		
		String fileOut = filePath;
		logElapsed("byte数组转图片");
		
		int sampleSize = 1;
		FileOutputStream fos = null;
		// 写出照片
		try {
			File file = new File(filePath);
			if (file.exists()) {
				Bitmap map = BitmapFactory.decodeFile(filePath);
				// Same size search as savePhotoWithInfo, decoding from the file instead of from
				// bytes.
				if(filePath.contains("ATTENDANCE") || filePath.contains("attendance")) {
					//考勤照片限定大小在100kb以内
					for (int i = 1; i < 10; i++) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						map.compress(Bitmap.CompressFormat.JPEG, 100 - i * 5, baos);
						if(baos.toByteArray().length <= attendanceMaxBytes) {
							sampleSize = i;
							break;
						} else if(i > 1) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = i;
							Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
							baos.reset();
							bmp.compress(Bitmap.CompressFormat.JPEG, 100 - i * 5, baos);
							if(baos.toByteArray().length <= attendanceMaxBytes) {
								sampleSize = i;
								break;
							}
						}
					}
				} else {
					for (int i = 1; i < 10; i++) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						map.compress(Bitmap.CompressFormat.JPEG, 100 - i * 5 , baos);
						if(baos.toByteArray().length <= maxImageBytes) {
							sampleSize = i;
							break;
						} else if(i > 1) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = i;
							Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
							baos.reset();
							bmp.compress(Bitmap.CompressFormat.JPEG, 100 - i * 5, baos);
							if(baos.toByteArray().length <= maxImageBytes) {
								sampleSize = i;
								break;
							}
						}
					}
				}
				
				BitmapFactory.Options btmfc = new BitmapFactory.Options();
				btmfc.inSampleSize = sampleSize;
				// This last decode must happen before the output stream below truncates the source
				// file.
				map = BitmapFactory.decodeFile(filePath, btmfc);
				
				// 获取定制信息
				if(listener != null) {
					HashMap<String, String> mapInfo = listener.getWatermarkInfo(tableName);
					if(mapInfo != null && mapInfo.size() > 0) {
						map = applyMapWatermark(map, mapInfo);
					}
				}
				
				if(imageFormat == 0) {
					//jpeg格式的
					fos = new FileOutputStream(filePath);
					map.compress(Bitmap.CompressFormat.JPEG, 100 - sampleSize * 5 , fos);
				} else if(imageFormat == 1) {
					//webp格式的
					fileOut = filePath.substring(0, filePath.lastIndexOf(".")) + ".webp";
					fos = new FileOutputStream(fileOut);
					
					map.compress(Bitmap.CompressFormat.WEBP, 100 - sampleSize * 5, fos);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
		writeExifGps(fileOut, location);
		logElapsed("设置exif");

		addRecord(1, fileOut, location, tableName, guid, fileTime, gnrmc, listener);
		logElapsed("保存附件记录");
	}
	
	/**
	 * Returns the first folder of the path below the workspace, the folder holding the XML data
	 * file: for workspace /data/ws and photo /data/ws/照片/t1/a.jpg the remainder is 照片/t1/a.jpg and
	 * the result is 照片. Doubled slashes are reduced first so the prefix matches; a remainder with
	 * no slash makes substring throw, and an empty first segment falls back to 附件.
	 */
	private static String getTopDirName(String filePath) {
		String xmlFilePath = AppSettings.getInstance().getXmlPath(); // 数据的全路径
		File xmlFile = new File(xmlFilePath);
		String workspace = xmlFile.getParent();

		filePath = filePath.replace("//", "/");
		String tempPath = filePath.replace(workspace + "/", "");

		String topDirName = tempPath.substring(0, tempPath.indexOf("/"));

		if (TextUtils.isEmpty(topDirName)) {
			return "附件";
		} else {
			return topDirName;
		}
	}

	/**
	 * Returns 16 hex characters from the middle of the 32-character digest, or null if MD5 is
	 * unavailable.
	 */
	public static String md5(byte[] contentData) {
		String md5 = null;
		try {
			byte[] binaryData = MessageDigest.getInstance("MD5").digest(contentData);
			md5 = toShortHex(binaryData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return md5;
	}
	
	/**
	 * Moves temp-mode photos of the record's table into its photo folder: each numeric
	 * '<millis>.jpg' is copied as '<prefix>_<yyyyMMddHHmmss>.jpg'; when its '<millis>加密信息.txt'
	 * side file exists, the copy is redrawn by addWatermark and rewritten with the info appended;
	 * then it is tagged with GPS and registered. Location is read from
	 * AdjunctConstants.currentLocation at this moment.
	 */
	public void savePendingPhotos(CheckErrorRecord recordInfo) {
		if(recordInfo == null) return;
		
		FileOutputStream fos = null;
		try {
			String guid = recordInfo.getValue("mzguid");
			String tableName = recordInfo.getTableName();

			String fileName = AppSettings.getInstance().getPhotoDir(guid, tableName);
			File fileDir = new File(fileName);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			// The prefix starts as the current project value and is replaced by the layer's
			// per-record prefix whenever a table name is present, which then requires a configured
			// table.
			String photoPre = AppSettings.getInstance().getCurrentProject();
			if(recordInfo != null && !TextUtils.isEmpty(tableName)) {
				TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
				LayerFieldInfo layerInfo = tableInfo.getLayerFieldInfo();
				photoPre =  layerInfo.getPhotoPrefix(recordInfo);
			}
			
			String workspace = AppSettings.getInstance().getWorkspaceDir();
			String tempName = workspace + "/" + recordInfo.getTableName() + "临时/照片/";

			File tempImgDir = new File(tempName);
			
			SimpleDateFormat knowInDepth = new SimpleDateFormat("yyyyMMddHHmmss");
			if (tempImgDir.isDirectory()) {
				File[] tempImgArray = tempImgDir.listFiles();
				if (tempImgArray.length <= 0)
					return;

				for (int i = 0; i < tempImgArray.length; i++) {

					File tempFile = tempImgArray[i];
					if (!tempFile.getName().endsWith(".jpg")) {
						continue;
					}
					// The part before .jpg must be the capture millis written by temp mode,
					// formatted to yyyyMMddHHmmss in local time; a name that is not a number
					// throws, and the outer catch ends the whole loop.
					String tmpPhotoName = tempFile.getName().split(".jpg")[0];
					long parseLong = Long.parseLong(tmpPhotoName);
					String format = knowInDepth.format(parseLong);
					String photoName = photoPre + "_" + format + ".jpg";
					String filePath = fileName + photoName;

					FileUtils2.copyFile(tempFile.getPath(), filePath);
					String instructPath = tempFile.getParent() + "/" + tmpPhotoName + "加密信息.txt";
					ExifInfo info = null;

					byte[] exifMsg = new byte[0];
					File exifFile = new File(instructPath);
					if (exifFile.exists()) {
						// available() is taken as the file length, so the whole side file is read
						// into exifMsg before ExifInfo.fromBytes unpacks it.
						FileInputStream inputStream = new FileInputStream(new File(instructPath));
						exifMsg = new byte[inputStream.available()];
						inputStream.read(exifMsg);

						info = ExifInfo.fromBytes(exifMsg);
					}

					// Decoded from the copy just written; only when info was recovered is the copy
					// replaced by the watermarked version, otherwise it stays a plain copy of the
					// temp photo.
					Bitmap map = BitmapFactory.decodeFile(filePath);

					if (info != null) {
						fos = new FileOutputStream(filePath);
						addWatermark(map, AdjunctConstants.currentLocation, info, recordInfo).compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
					}
					
					// fos is only opened in the branch above, so the append shares its info !=
					// null condition.
					if (info != null && exifMsg.length > 0) {
						fos.write(exifMsg);
					}
					
					SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					writeExifGps(filePath, AdjunctConstants.currentLocation);
					logElapsed("设置exif");

					// The creation time prefers the time stored in the info and falls back to the
					// millis from the file name; the stored picture info becomes the record's
					// message.
					addRecord(1, filePath, info, tableName, guid, timeFormat.format(info != null ? info.getTime() : parseLong), info != null ? info.getPictureInfo() : "", listener);
					logElapsed("保存附件记录");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 应用图层水印
	 * @param bitmap
	 * @param map
	 * @return
	 */
	public Bitmap applyMapWatermark(Bitmap bitmap, HashMap<String, String> map) {
		// Draws the listener-supplied watermark: a background box first, then the text on it.
		// Missing entries default to position 7 (bottom left), red text, alpha 0 (opaque), size 12
		// dp, 20 dp margins and 10 dp line spacing. Numeric entries are parsed without a catch, so
		// a non-numeric value throws NumberFormatException out of this method.
		maxImageSide = maxSide(bitmap);
		
		int padding = dpToPx(context, 10f);
		String direction = map.containsKey(AdjunctConstants.KEY_DIRECTION) ? map.get(AdjunctConstants.KEY_DIRECTION) : "7"; 
		String textColor = map.containsKey(AdjunctConstants.KEY_TEXT_COLOR) ? map.get(AdjunctConstants.KEY_TEXT_COLOR) : "#FF0000";
		float alapha = map.containsKey(AdjunctConstants.KEY_ALPHA) ? Float.parseFloat(map.get(AdjunctConstants.KEY_ALPHA)) : 0;
		float textSize = map.containsKey(AdjunctConstants.KEY_TEXT_SIZE) ? Float.parseFloat(map.get(AdjunctConstants.KEY_TEXT_SIZE)) : 12;
		
		String watermakr = map.containsKey(AdjunctConstants.KEY_WATERMARK) ? map.get(AdjunctConstants.KEY_WATERMARK) : ""; 
		float left = map.containsKey(AdjunctConstants.KEY_MARGIN_LEFT) ? Float.parseFloat(map.get(AdjunctConstants.KEY_MARGIN_LEFT)) : 20f,
			right = map.containsKey(AdjunctConstants.KEY_MARGIN_RIGHT) ? Float.parseFloat(map.get(AdjunctConstants.KEY_MARGIN_RIGHT)) : 20f,
			top = map.containsKey(AdjunctConstants.KEY_MARGIN_TOP) ? Float.parseFloat(map.get(AdjunctConstants.KEY_MARGIN_TOP)) : 20f;
		
		// The background colour is stored on the instance, so a value set by one call stays for
		// later calls that omit it.
		if(map.containsKey(AdjunctConstants.KEY_BACKGROUND_COLOR))
			this.textColor = map.get(AdjunctConstants.KEY_BACKGROUND_COLOR);
		int lineSpacing = map.containsKey(AdjunctConstants.KEY_LINE_SPACING) ? dpToPx(context, Integer.parseInt(map.get(AdjunctConstants.KEY_LINE_SPACING))) : padding;
		// Same transparency percentage as addWatermark: alpha 40 gives (100 − 40) / 100 × 255 =
		// 153.
		int tempAlapha = 255;
		if(alapha >= 100) {
			tempAlapha = 255;
		} else {
			tempAlapha = (int) ((100 - alapha) / 100 * 255);
		}
		
		Paint bgPaint = new Paint();
		bgPaint.setColor(Color.parseColor(this.textColor));
		
		Paint fillPaint = createFillPaint(dpToPx(context, textSize), textColor, bitmap);
		fillPaint.setAlpha(tempAlapha);
		
		Rect rect = new Rect();
		Bitmap newBmp = bitmap;

		if(watermakr != null && !TextUtils.isEmpty(watermakr)) {
			if(watermakr.contains("\n")) {
				//多行文字
				String[] split = watermakr.split("\n");
				List<String> list = Arrays.asList(split);
				List<String> watermarkList = new ArrayList<String>();
				// maxW is the widest source line before wrapping and allH the summed height of all
				// output lines plus one spacing each, starting from −1; together they size the
				// box. A wrapped line adds its output line count times the unwrapped line's height
				// plus spacing.
				int maxW = 0, allH = -1;
				for (int i = 0; i < list.size(); i++) {
					String string = list.get(i);
					Rect textBounds = new Rect();
					fillPaint.getTextBounds(string, 0, string.length(), textBounds);
					int w = textBounds.width();
					if(i == 0) {
						maxW = w;
					} else if(w > maxW) {
						maxW = w;
					}
					
					int dstWidth = newBmp.getWidth() - dpToPx(context, left) - dpToPx(context, right);
					if(w > dstWidth) {
						textLines.clear();
						wrapText(fillPaint, string, dstWidth);
						
						allH += textLines.size() * (textBounds.bottom - textBounds.top) + lineSpacing * textLines.size();
						watermarkList.addAll(textLines);
					} else {
						watermarkList.add(string);
						allH += (textBounds.bottom - textBounds.top) + lineSpacing;
					}
				}
				
				double y = 0;
				int bgX = 0;
				int bgY = -1;
				
				// Same 3×3 grid as addWatermark, but with configurable margins and spacing, and y
				// is a baseline: top rows put the first baseline one line height below the top
				// margin, while bottom rows have no margin and end the last baseline one line
				// height above the bottom. bgX and bgY, the box's top left before padding, are set
				// on the first line, with right-hand rows aligning the box's right edge to the
				// right margin through maxW.
				for (int i = 0; i < watermarkList.size(); i++) {
					String str = watermarkList.get(i);
					fillPaint.getTextBounds(str, 0, str.length(), rect);
					
					int x = 0;
					if(TextUtils.isEmpty(direction)){
						continue;
					}else if(direction.equals("1")) {
						x = dpToPx(context, left);
						int dp = dpToPx(context, top);
						if (i == 0) {
							y = dp + rect.height();
							bgY = dp;
						} else {
							y = y + rect.height() + lineSpacing;
						}
						bgX = x;
					} else if(direction.equals("2")) {
						x = (newBmp.getWidth() - rect.width()) / 2;
						int dp = dpToPx(context, top);
						if(i == 0) {
							y = dp + rect.height();
							bgY = dp;
							bgX = newBmp.getWidth() / 2 - maxW / 2;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("3")) {
						x = newBmp.getWidth() - rect.width() - dpToPx(context, right);
						int dp = dpToPx(context, top);
						if(i == 0) {
							y = dp + rect.height();
							bgY = dp;
							bgX = newBmp.getWidth() - dpToPx(context, right) - maxW;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("4")) {
						x = dpToPx(context, left);
						int y1 = (newBmp.getHeight() + rect.height()) / 2;
						if(i == 0) {
							y = y1 - ((rect.height() + lineSpacing) * (watermarkList.size() / 2));
							bgY = (int) y - rect.height();
							bgX = x;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("5")) {
						x = (newBmp.getWidth() - rect.width()) / 2;
						int y1 = (newBmp.getHeight() + rect.height()) / 2;
						if(i == 0) {
							y = y1 - ((rect.height() + lineSpacing) * (watermarkList.size() / 2));
							bgY = (int) y - rect.height();
							bgX = newBmp.getWidth() / 2 - maxW / 2;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("6")){
						x = newBmp.getWidth() - rect.width() - dpToPx(context, right);
						int y1 = (newBmp.getHeight() + rect.height()) / 2;
						if(i == 0) {
							y = y1 - ((rect.height() + lineSpacing) * (watermarkList.size() / 2));
							bgY = (int) y - rect.height();
							bgX = newBmp.getWidth() - dpToPx(context, right) - maxW;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("7")) {
						x = dpToPx(context, left);
						int dp = newBmp.getHeight() - rect.height();
						if(i == 0) {
							y = dp - ((rect.height() + lineSpacing) * (watermarkList.size() - 1));
							bgY = (int) y - rect.height();
							bgX = x;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("8")) {
						x = (newBmp.getWidth() - rect.width()) / 2;
						int dp = newBmp.getHeight() - rect.height();
						
						if(i == 0) {
							y = dp - ((rect.height() + lineSpacing) * (watermarkList.size() - 1));
							bgY = (int) y - rect.height();
							bgX = newBmp.getWidth() / 2 - maxW / 2;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("9")) {
						x = newBmp.getWidth() - rect.width() - dpToPx(context, right);
						int dp = newBmp.getHeight() - rect.height();
						if(i == 0) {
							y = dp - ((rect.height() + lineSpacing) * (watermarkList.size() - 1));
							bgY = (int) y - rect.height();
							bgX = newBmp.getWidth()  - dpToPx(context, right) - maxW;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}
					
					// The box is drawn once, before the first line, moved 10 dp up and left and
					// enlarged by 22 dp each way so it pads the text; drawing it later would cover
					// text already drawn.
					if(i == 0) {
						newBmp = drawBackgroundBox(context, newBmp, bgPaint, bgX - dpToPx(context, 10), bgY - dpToPx(context, 10), allH + dpToPx(context, 22), maxW + dpToPx(context, 22));
					}
					
					newBmp = drawTextLine(context, newBmp, str, fillPaint, rect, x, (int) y);
				}
			}else {
				//单行文字
				String key = watermakr;
				List<String> watermarkList = new ArrayList<>();
				fillPaint.getTextBounds(key, 0, key.length(), rect);
				int w = rect.width();
				int dstWidth = newBmp.getWidth() - dpToPx(context, right) - dpToPx(context, left);
				int allH = 0, allW = 0;
				if(w > dstWidth) {
					textLines.clear();
					wrapText(fillPaint, key, dstWidth);
					
					watermarkList.addAll(textLines);
					allH = textLines.size() * (rect.height() + lineSpacing);
					allW = dstWidth;
				} else {
					watermarkList.add(key);
					allH = rect.height() + lineSpacing;
					allW = w;
				}
				
				double y = 0;
				int bgX = 0;
				int bgY = -1;
				
				for (int i = 0; i < watermarkList.size(); i++) {
					String str = watermarkList.get(i);
					fillPaint.getTextBounds(str, 0, str.length(), rect);
					
					int x = 0;
					if(TextUtils.isEmpty(direction)){
						continue;
					}else if(direction.equals("1")) {
						x = dpToPx(context, left);
						int dp = dpToPx(context, top);
						if (i == 0) {
							y = dp + rect.height();
							bgY = dp;
						} else {
							y = y + rect.height() + lineSpacing;
						}
						bgX = x;
					} else if(direction.equals("2")) {
						x = (newBmp.getWidth() - rect.width()) / 2;
						int dp = dpToPx(context, top);
						if(i == 0) {
							y = dp + rect.height();
							bgY = dp;
							bgX = newBmp.getWidth() / 2 - allW / 2;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("3")) {
						x = newBmp.getWidth() - rect.width() - dpToPx(context, right);
						int dp = dpToPx(context, top);
						if(i == 0) {
							y = dp + rect.height();
							bgY = dp;
							bgX = newBmp.getWidth() - dpToPx(context, right) - allW;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("4")) {
						x = dpToPx(context, left);
						int y1 = (newBmp.getHeight() + rect.height()) / 2;
						if(i == 0) {
							y = y1 - ((rect.height() + lineSpacing) * (watermarkList.size() / 2));
							bgY = (int) y - rect.height();
							bgX = x;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("5")) {
						x = (newBmp.getWidth() - rect.width()) / 2;
						int y1 = (newBmp.getHeight() + rect.height()) / 2;
						if(i == 0) {
							y = y1 - ((rect.height() + lineSpacing) * (watermarkList.size() / 2));
							bgX = newBmp.getWidth() / 2 - allW / 2;
							bgY = (int) y - rect.height();
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("6")){
						x = newBmp.getWidth() - rect.width() - dpToPx(context, right);
						int y1 = (newBmp.getHeight() + rect.height()) / 2;
						if(i == 0) {
							y = y1 - ((rect.height() + lineSpacing) * (watermarkList.size() / 2));
							bgY = (int) y - rect.height();
							bgX = newBmp.getWidth() - dpToPx(context, right) - allW;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("7")) {
						x = dpToPx(context, left);
						int dp = newBmp.getHeight() - rect.height();
						if(i == 0) {
							y = dp - ((rect.height() + lineSpacing) * (watermarkList.size() - 1));
							bgY = (int) y - rect.height();
							bgX = x;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("8")) {
						x = (newBmp.getWidth() - rect.width()) / 2;
						int dp = newBmp.getHeight() - rect.height();
						
						if(i == 0) {
							y = dp - ((rect.height() + lineSpacing) * (watermarkList.size() - 1));
							bgY = (int) y - rect.height();
							bgX = newBmp.getWidth() / 2 - allW / 2;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}else if(direction.equals("9")) {
						x = newBmp.getWidth() - rect.width() - dpToPx(context, right);
						int dp = newBmp.getHeight() - rect.height();
						if(i == 0) {
							y = dp - ((rect.height() + lineSpacing) * (watermarkList.size() - 1));
							bgY = (int) y - rect.height();
							bgX = newBmp.getWidth() - dpToPx(context, right) - allW;
						} else {
							y = y + rect.height() + lineSpacing;
						}
					}
					
					if(i == 0) {
						newBmp = drawBackgroundBox(context, newBmp, bgPaint, bgX - dpToPx(context, 10), bgY - dpToPx(context, 10), allH + dpToPx(context, 22), allW + dpToPx(context, 22));
					}
					
					newBmp = drawTextLine(context, newBmp, str, fillPaint, rect, x, (int) y);
				}
			}
		}
		return newBmp;
	}
	
	/**
	 * 获取Eixf的标签值转中文
	 * @param key
	 * @param lang 语言	1为中文
	 * @return
	 */
	public String getExifLabel(String key, String lang) {
		// Keys are compared case-insensitively and use long forms such as CMOSWidth and Longitude,
		// not the short exifKeys names; any other key, or a lang other than 1, gives an empty
		// string.
		String result = "";
		if(lang.equalsIgnoreCase("1")) {
			if(key.equalsIgnoreCase("DeviceType")) {
				result = "设备类型";
			}else if(key.equalsIgnoreCase("DeviceModel")) {
				result = "设备型号";
			}else if(key.equalsIgnoreCase("CMOSWidth")) {
				result = "相机元器件宽度";
			}else if(key.equalsIgnoreCase("CMOSHeight")) {
				result = "相机元器件高度";
			}else if(key.equalsIgnoreCase("FocalLength")) {
				result = "物理焦距";
			}else if(key.equalsIgnoreCase("ImageWidth")) {
				result = "图像宽度";
			}else if(key.equalsIgnoreCase("ImageHeight")) {
				result = "图像高度";
			}else if(key.equalsIgnoreCase("Longitude")) {
				result = "经度";
			}else if(key.equalsIgnoreCase("Latitude")) {
				result = "纬度";
			}else if(key.equalsIgnoreCase("AbsoluteAltitude")) {
				result = "海拔";
			}else if(key.equalsIgnoreCase("RelativeAltitude")) {
				result = "距离地面高度";
			}else if(key.equalsIgnoreCase("Time")) {
				result = "拍摄时间";
			}else if(key.equalsIgnoreCase("PitchDegree")) {
				result = "俯仰角";
			}else if(key.equalsIgnoreCase("RollDegree")) {
				result = "侧偏角|翻滚角";
			}else if(key.equalsIgnoreCase("YawDegree")) {
				result = "方位角|航线角";
			}
		}
		return result;
	}

	/**
	 * 增加通用水印
	 * @param map
	 * @param location
	 * @param exifInfo
	 * @param checkErrorRecord
	 * @return
	 */
	public Bitmap addInfoWatermark(Bitmap map, Location location, ExifInfo exifInfo, CheckErrorRecord checkErrorRecord) {
		// Draws up to two lines taken from app settings: coordinates when enabled and a location
		// is given, and the date when enabled. Defaults are position 9 (bottom right), 12 dp and
		// red; with both lines off, the bitmap comes back unchanged.
		String position = AppSettings.getInstance().getPreference(AdjunctConstants.KEY_INFO_POSITION, "9");
		int size = AppSettings.getInstance().getInt(AdjunctConstants.KEY_INFO_TEXT_SIZE, 12);
		String color = AppSettings.getInstance().getPreference(AdjunctConstants.KEY_INFO_TEXT_COLOR, "#FF0000");
		// This setting is passed straight to setAlpha as a 0–255 opacity, not converted from a
		// percentage as in addWatermark.
		int gray = AppSettings.getInstance().getInt(AdjunctConstants.KEY_INFO_ALPHA, 0);// 透明度
		boolean coordinate = AppSettings.getInstance().getBoolean(AdjunctConstants.KEY_INFO_SHOW_COORDINATE, false);//是否显示经纬度
		boolean time = AppSettings.getInstance().getBoolean(AdjunctConstants.KEY_INFO_SHOW_TIME, false);//是否显示时间
		
		int textSize = dpToPx(context, size);
		Bitmap newBmp = map;
		Paint fillPaint = createFillPaint(textSize, color, map);
		fillPaint.setAlpha(gray);
		
		String coordinateLine = "", timeLine = "";
		if(coordinate && location != null){
			DecimalFormat decimalFormat = new DecimalFormat(".#######");
			coordinateLine = "经度：" + decimalFormat.format(location.getLongitude()) + " 纬度：" + decimalFormat.format(location.getLatitude());
		}
		if(time) {
			// Formats the current clock, so the stamp is the day of saving, not the capture time.
			timeLine = simpleDateFormat1.format(System.currentTimeMillis());
		}
		List<String> list = new ArrayList<String>();
		if(!TextUtils.isEmpty(coordinateLine)){
			list.add(coordinateLine);
		}
		if(!TextUtils.isEmpty(timeLine)){
			list.add(timeLine);
		}
		if (list.size() > 0) {
			Rect rect = new Rect();
			double y = 0;
			double textTop = 0;

			// Layout mirrors the multi-line branch of addWatermark with 24 dp and 30 dp margins;
			// with two lines, middle rows start one step above centre since 2 / 2 = 1.
			for (int i = 0; i < list.size(); i++) {
				String key = list.get(i);
				fillPaint.getTextBounds(key, 0, key.length(), rect);
				if (i == 0) {
					textTop = rect.top;
				}

				int x = 0;
				if (TextUtils.isEmpty(position)) {
					continue;
				} else if (position.equals("1")) {
					x = dpToPx(context, 24f);
					int dp = dpToPx(context, 30f);
					if (i == 0) {
						y = dp;
					} else {
						y = y + rect.height() + 10;
					}
				} else if (position.equals("2")) {
					x = (newBmp.getWidth() - rect.width()) / 2;
					int dp = dpToPx(context, 30f);
					if (i == 0) {
						y = dp;
					} else {
						y = y + rect.height() + 10;
					}
				} else if (position.equals("3")) {
					x = newBmp.getWidth() - rect.width() - dpToPx(context, 30f);
					int dp = dpToPx(context, 30f);
					if (i == 0) {
						y = dp;
					} else {
						y = y + rect.height() + 10;
					}
				} else if (position.equals("4")) {
					x = dpToPx(context, 24f);
					int y1 = (newBmp.getHeight() + rect.height()) / 2;
					if (i == 0) {
						y = y1 - ((rect.height() + 10) * (list.size() / 2));
					} else {
						y = y + rect.height() + 10;
					}
				} else if (position.equals("5")) {
					x = (newBmp.getWidth() - rect.width()) / 2;
					int y1 = (newBmp.getHeight() + rect.height()) / 2;
					if (i == 0) {
						y = y1 - ((rect.height() + 10) * (list.size() / 2));
					} else {
						y = y + rect.height() + 10;
					}
				} else if (position.equals("6")) {
					x = newBmp.getWidth() - rect.width() - dpToPx(context, 30f);
					int y1 = (newBmp.getHeight() + rect.height()) / 2;
					if (i == 0) {
						y = y1 - ((rect.height() + 10) * (list.size() / 2));
					} else {
						y = y + rect.height() + 10;
					}
				} else if (position.equals("7")) {
					x = dpToPx(context, 30f);
					int dp = newBmp.getHeight() - dpToPx(context, 30f);
					if (i == 0) {
						y = dp - ((rect.height() + 10) * (list.size() - 1));
					} else {
						y = y + rect.height() + 10;
					}
				} else if (position.equals("8")) {
					x = (newBmp.getWidth() - rect.width()) / 2;
					int dp = newBmp.getHeight() - dpToPx(context, 30f);
					if (i == 0) {
						y = dp - ((rect.height() + 10) * (list.size() - 1));
					} else {
						y = y + rect.height() + 10;
					}
				} else if (position.equals("9")) {
					x = newBmp.getWidth() - rect.width() - dpToPx(context, 30f);
					int dp = newBmp.getHeight() - dpToPx(context, 30f);
					if (i == 0) {
						y = dp - ((rect.height() + 10) * (list.size() - 1));
					} else {
						y = y + rect.height() + 10;
					}
				}

				if(textTop != 0) {
					newBmp = drawTextLine(context, newBmp, key, fillPaint, rect, x, (int) (y - textTop));
				} else {
					newBmp = drawTextLine(context, newBmp, key, fillPaint, rect, x, (int) y);
				}
			}
		}
		return newBmp;
	}
		
	/**
	 * Coordinates come from the live location when given, otherwise from the info; keys are upper
	 * case to match the lookup in addWatermark. Angles are read from the picture-info JSON,
	 * preferring the English key and falling back to a Chinese one.
	 */
	private HashMap<String, String> buildExifMap(Location location, ExifInfo exifInfo, String gnrmc) {
		HashMap<String, String> map = new HashMap<String, String>();
		
		double longitude = (location == null ? exifInfo.getLongitude() : location.getLongitude());
		map.put("LON", decimalFormat.format(longitude));
		
		double latitude = (location == null ? exifInfo.getLatitude() : location.getLatitude());
		map.put("LAT", decimalFormat.format(latitude));
		
		long locationTime = getPhotoTime(exifInfo, location);
		
		// 时间显示
		String time = dateFormat.format(locationTime);
		map.put("TIME", time);
		
		JsonWrapper jsonWrapper = new JsonWrapper(gnrmc);
		map.put("PITCHDEGREE", jsonWrapper.getString(jsonWrapper.hasKey("PitchDegree") ? "PitchDegree" : "俯仰角"));
		map.put("ROLLDEGREE", jsonWrapper.getString(jsonWrapper.hasKey("RollDegree") ? "RollDegree" : "横滚角"));
		map.put("YAWDEGREE", jsonWrapper.getString(jsonWrapper.hasKey("YawDegree") ? "YawDegree" : "方位角"));
		
		return map;
	}
	
	/**
	 * The info's stored time wins over the location fix time, and the current clock is used only
	 * when both are null.
	 */
	private long getPhotoTime(ExifInfo exifInfo, Location location) {
		long locationTime = 0;
		if(exifInfo != null) {
			locationTime = exifInfo.getTime();
		} else if(location != null) {
			locationTime = location.getTime();
		} else {
			locationTime = System.currentTimeMillis();
		}
		return locationTime;
	}
	
	/**
	 * Builds one attachment item only if the file exists; a missing file still reaches addItems
	 * with an empty list. The path is stored relative to its top folder, e.g. /t1 for
	 * /data/ws/照片/t1/a.jpg. On completion type 2 logs a video record, and type 1 logs a photo
	 * record and passes location, path, id and table to the listener.
	 */
	public static void addRecord(final int type, final String photoFile, Location location, String tableName, String guid, String createTime, 
			String infoMsg, final PhotoCallback listener) {
		
		ArrayList<AdjunctItem> itemList = new ArrayList<AdjunctItem>();
		File newFile = new File(photoFile);
		if(newFile.exists()) {
			String topDirName = getTopDirName(photoFile);
			String filePath = getRelativeDir(topDirName, newFile);
			
			String guidMode = getGuidPattern(tableName);
			
			double longitude = 0, latitude = 0;
			if(location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}
			
			// The user name is recorded only while a login is active; otherwise it stays empty.
			String username = "";
			if(LoginSet.userLogin.isLogin()){
				username = LoginSet.userLogin.getLoginInfo().getUserName();
			}
			AdjunctItem adjunctItem = new AdjunctItem(type, AppSettings.getInstance().getMapKey(), tableName, guid, filePath, guidMode, newFile.getName(), longitude, latitude, createTime, infoMsg, username);
			itemList.add(adjunctItem);
		}
		
		AdjunctManager.getInstance().addItems(itemList, new AdjunctManager.RecordCallback() {	
				@Override
				public void onComplete(int flag) {
					if(type == 2) {
						Log.e("TAG", "视频记录添加到数据库成功");
					} else if(type == 1) {
						Log.e("TAG", "照片记录添加到数据库成功");

						if(listener != null) {
							listener.onLocationUpdate(location, photoFile, guid, tableName);
						}
					}
				}
		});
	}
	
	/**
	 * Same as the public addRecord, but coordinates come from the unpacked info, no user name is
	 * stored and the listener receives a null location.
	 */
	private static void addRecord(final int type, final String photoFile, ExifInfo info, String tableName, String guid, String createTime, 
			String infoMsg, final PhotoCallback listener) {
		
		ArrayList<AdjunctItem> itemList = new ArrayList<AdjunctItem>();
		File newFile = new File(photoFile);
		if(newFile.exists()) {
			String topDirName = getTopDirName(photoFile);
			String filePath = getRelativeDir(topDirName, newFile);
			
			String guidMode = getGuidPattern(tableName);
			
			double longitude = 0, latitude = 0;
			if(info != null) {
				longitude = info.getLongitude();
				latitude = info.getLatitude();
			}
			
			AdjunctItem adjunctItem = new AdjunctItem(type, AppSettings.getInstance().getMapKey(), tableName, guid, filePath, guidMode, newFile.getName(), longitude, latitude, createTime, infoMsg);
			itemList.add(adjunctItem);
		}
		
		AdjunctManager.getInstance().addItems(itemList, new AdjunctManager.RecordCallback() {	
				@Override
				public void onComplete(int flag) {
					if(type == 2) {
						Log.e("TAG", "视频记录添加到数据库成功");
					} else if(type == 1) {
						Log.e("TAG", "照片记录添加到数据库成功");

						if(listener != null) {
							listener.onLocationUpdate(null, photoFile, guid, tableName);
						}
					}
				}
		});
	}

	/**
	 * Builds '<table pattern>_[timestamp]' from the layer config, so a pattern P gives
	 * P_[timestamp], and stores it in the shared static; for an empty or unknown table it returns
	 * whatever that static already holds.
	 */
	private static String getGuidPattern(String tableName) {
		if(!TextUtils.isEmpty(tableName)) {
			TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
			if(tableInfo != null) {
				LayerFieldInfo layerInfo = tableInfo.getLayerFieldInfo();
				String fileNamePattern = layerInfo.getFileNamePattern();
				guidTemplate = fileNamePattern + "_" + "[timestamp]";
			}
		}
		
		return guidTemplate;
	}

	/**
	 * Strips '<workspace><separator><topDir>' from the absolute path and returns the parent of the
	 * rest, so /data/ws/照片/t1/a.jpg with top folder 照片 becomes /t1.
	 */
	private static String getRelativeDir(String topDirName, File newFile) {
		String partFile = newFile.getAbsolutePath().replace(new File(AppSettings.getInstance().getXmlPath()).getParent() + File.separator + topDirName, "");
		
		return new File(partFile).getParent();
	}
	
	private static String toShortHex(byte[] binaryData) {

		// Each byte becomes two lowercase hex digits, zero-padded below 0x10 (0x0a gives 0a), so a
		// 16-byte digest yields 32 characters.
		StringBuilder sb = new StringBuilder(binaryData.length * 2);

		for (byte b : binaryData) {

			int intValue = 0xFF & b;
			if (intValue < 0x10) {
				// append a zero before a one digit hex
				// number.
				sb.append("0");
			}
			sb.append(Integer.toHexString(intValue));
		}

		// Keeps characters 8 to 23, the middle 16 of the 32.
		String md5 = sb.toString().substring(8, 24);
		sb.setLength(0);
		return md5;
	}

	/**
	 * 写入Exif标签
	 * @param path
	 * @param location
	 */
	public static void writeExifGps(String path, Location location) {
		// With no location, both coordinates are written as zero. The magnitudes, their N/S and E/W
		// references and the artist tag are set here.
		if (location == null) {
			double longtitude = 0;
			double latitude = 0;

			try {
				ExifInterface exifSetter = new ExifInterface(path);
				exifSetter.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(longtitude));
				exifSetter.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(latitude));
				exifSetter.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longtitude < 0 ? "W" : "E");
				exifSetter.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
				exifSetter.setAttribute(ExifInterface.TAG_ARTIST, "MAPZONE");

				exifSetter.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Mine", "cannot read exif", e);
			}
		} else {
			double longtitude = location.getLongitude();
			double latitude = location.getLatitude();

			try {
				ExifInterface exifSetter = new ExifInterface(path);
				exifSetter.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(longtitude));
				exifSetter.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(latitude));
				exifSetter.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longtitude < 0 ? "W" : "E");
				exifSetter.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
				exifSetter.setAttribute(ExifInterface.TAG_ARTIST, "MAPZONE");
				
				exifSetter.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Mine", "cannot read exif", e);
			}
		}
	}
	
	private static final String toExifRational(double val) {
		// 度/1,分/1,秒*1000/1000,
		StringBuilder sb = new StringBuilder(20);

		final double absVal = Math.abs(val);

		// Works on the magnitude, leaving the sign to the reference tag set in writeExifGps. For
		// 10.515625: 10 degrees, 0.515625 × 60 = 30.9375 gives 30 minutes, 0.9375 × 60 = 56.25
		// seconds stored as 56250 thousandths, so the result is 10/1,30/1,56250/1000,. Seconds are
		// truncated, not rounded.
		int deg = (int) absVal;
		double rest = absVal * 60 - deg * 60;
		int minute = (int) rest;
		rest = rest * 60 - minute * 60;
		int second = (int) (rest * 1000);

		sb.setLength(0);

		sb.append(deg).append("/1,");
		sb.append(minute).append("/1,");
		sb.append(second).append("/1000,");

		return sb.toString();
	}


	private Paint createFillPaint(int textSize, String color, Bitmap bitmap) {
		// A colour starting with # goes to Color.parseColor; anything else is parsed as a number,
		// and a non-zero result gets its top byte forced to FF so it is opaque. Empty input or a
		// zero result keeps opaque red.
		int watermarkTextColor = 0XFFFF0000;
		if(!TextUtils.isEmpty(color)) {
			if(color.trim().startsWith("#")) {
				watermarkTextColor = Color.parseColor(color);
			} else {
				int c = NumberParser.parseInt(color);
				if(c != 0) {
					c = c | (0XFF << 24);
					watermarkTextColor = c;
				}
			}
		}
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(watermarkTextColor);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		
		return paint;
	}
	
	/**
	 * Same colour rules as createFillPaint, but the paint outlines glyphs with a 2 px stroke.
	 */
	private Paint createStrokePaint(int textSize, String color) {
		int watermarkTextColor = 0XFFFF0000;
		if(!TextUtils.isEmpty(color)) {
			if(color.trim().startsWith("#")) {
				watermarkTextColor = Color.parseColor(color);
			} else {
				int c = NumberParser.parseInt(color);
				if(c != 0) {
					c = c | (0XFF << 24);
					watermarkTextColor = c;
				}
			}
		}
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(watermarkTextColor);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(textSize);
		
		return paint;
	}
	
	/**
	 * Converts dp with screen density plus 0.5 for rounding, then, once maxImageSide is set,
	 * scales by the image's longer side over the screen's longer side so marks keep their relative
	 * size on any photo. Density 3 and 20 dp give 60.5; a 4000 px photo on a 2400 px screen
	 * multiplies that by about 1.667, giving 100 after truncation. The context must be an Activity
	 * because of the cast to Activity.
	 */
	public int dpToPx(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		float tempRatio = 0;
		float tempSide = 0, maxSide = 0;
		if(maxImageSide != 0) {
			// 按图片与屏幕较长边的比例缩放
			maxSide = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
			tempRatio = dpValue * scale + 0.5f;
			tempSide = maxImageSide / maxSide;
			tempRatio = tempRatio * tempSide;
		} else {
			tempRatio = dpValue * scale + 0.5f;
		}
		
		return (int) tempRatio;
	}
	
	/**
	 * Copies the bitmap into a mutable one, recycles the input and draws the text twice at the
	 * same spot: a grey stroke outline at the fill paint's size, then the fill on top. Callers
	 * must continue with the returned bitmap, since the one passed in has been recycled; a bitmap
	 * with no known config is copied as RGB_565.
	 */
	private Bitmap drawTextLine(Context context, Bitmap bitmap, String text, Paint textPaint, Rect rect, int alginLeft, int bottom) {
		Paint strokePaint = createStrokePaint((int) textPaint.getTextSize(), "#9b9b9b");

		Bitmap.Config bitmapConfig = bitmap.getConfig();
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.RGB_565;
		}

		textPaint.setDither(true); // 获取跟清晰的图像采样
		textPaint.setFilterBitmap(true);// 过滤一些
		Bitmap newBitmap = bitmap.copy(bitmapConfig, true);
		bitmap.recycle();
		Canvas canvas = new Canvas(newBitmap);

		// 先画灰色描边，再画文字
		canvas.drawText(text, alginLeft, bottom, strokePaint);
		
		
		canvas.drawText(text, alginLeft, bottom, textPaint);
		
		return newBitmap;
	}
	
	/**
	 * Copies and recycles like drawTextLine, then fills one rectangle whose right edge is set 10
	 * px inside the bitmap when left + width would pass its width; from Lollipop on the corners
	 * are rounded by 6 dp.
	 */
	private Bitmap drawBackgroundBox(Context context, Bitmap bitmap, Paint bgPaint, int left, int top, int height, int width) {
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		if (bitmapConfig==null){
			bitmapConfig = Bitmap.Config.RGB_565;
		}
		bgPaint.setDither(true); // 获取跟清晰的图像采样
		bgPaint.setFilterBitmap(true);// 过滤一些
		Bitmap newBitmap = bitmap.copy(bitmapConfig, true);
		bitmap.recycle();
		Canvas canvas = new Canvas(newBitmap);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int right = left + width > bitmap.getWidth() ? (bitmap.getWidth() - 10) : (left + width);
			canvas.drawRoundRect(left, top, right, top + height, dpToPx(context, 6f), dpToPx(context, 6f), bgPaint);
		}else {
			int right = left + width > bitmap.getWidth() ? (bitmap.getWidth() - 10) : (left + width);
			canvas.drawRect(left, top, right, top + height, bgPaint);
		}

		return newBitmap;
	}
	
	/**
	 * 获取图片宽和高中较大的一边
	 */
	private float maxSide(Bitmap bitmap) {
		float resultSize = 0f;
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		if(w > h) {
			resultSize = w;
		} else {
			resultSize = h;
		}
		
		return resultSize;
	}
	
	/**
	 * Estimates how many characters fit by scaling the length by width over measured width, takes
	 * that prefix as one line and recurses on the rest. With width 500, a 50-character string
	 * measuring 1250 px gives 50 × 0.4 = 20 characters, and the remaining 30 are measured again.
	 * The estimate assumes even glyph widths, so a line can still come out wider than width; when
	 * it falls below one character, nothing more is added for that text.
	 */
	public void wrapText(Paint paint, String text, int width){
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		int w = rect.width();
		if(w > width) {
			// 按宽度比例估算一行可容纳的字符数，剩余部分递归拆分
			double widthPercent = ((double) w / (double) width) * 100;
			double fitRatio = 100.0 / widthPercent;
			double fitLength = text.length() * fitRatio;
			int lineLength = (int) fitLength;
			if(lineLength > 0) {
				String string = text.substring(0, lineLength);
				textLines.add(string);
				wrapText(paint, text.substring(lineLength, text.length()), width);
			}
		} else {
			textLines.add(text);
		}
	}
}
