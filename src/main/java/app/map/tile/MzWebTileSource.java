/*
 * A web tile source that fills in a URL template for each TileIndex and loads tiles from the
 * TileCache, from an image file in the current project's folder for this key, or from the network.
 * loadTile reads a load type from the tile layer manager's coordinate system, or from the
 * loadWebtileType setting (default 1) when there is none. Types 4 and 5 try the network first and
 * then fall back to cache and disk; every other type tries cache and disk first and downloads only
 * when online. fetchTile downloads one URL, overwrites an existing disk copy, then decodes and
 * caches the bitmap.
 */
package app.map.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

import applog.AppLog;
import lib.gis.map.engine.base.drawable.TileBitmap;
import lib.gis.map.engine.base.core.data.LayerCoordinateSystem;
import app.core.GeoMap;

import map.tile.layers.HttpUtils;
import lib.gis.map.engine.base.core.tile.TileCache;
import map.tile.layers.TileIndex;
import map.tile.layers.TileLayerManager;
import lib.gis.map.engine.base.core.tile.TileSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MzWebTileSource extends TileSource {

    private final MapControl mapControl;
    private static final Locale LOCALE = Locale.US;
    /**
     * setUrl reads this flag to choose which scheme to rewrite.
     */
    protected boolean secure = false;
    /**
     * Bitmap filtering is on for every drawInto call, which all share this one Paint.
     */
    private final static Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * The count goes up at the start of each fetchTile and down in its finally block, so it counts
     * fetches in progress, including ones that exit early or throw.
     */
    private AtomicInteger pendingDownloads = new AtomicInteger(0);
    private final TileSettings settings;

    /**
     * Constructs a template tile source based on a tile url string
     *
     * @param mapControl  map control the tiles are loaded for
     * @param key         identifier name for the map
     * @param urlTemplate Tile URL with {x}, {y}, {z}, {2x} and {mask}
     * @param settings    provides the root directory of the tile files
     * @param secure      whether the url should use https
     */
    public MzWebTileSource(MapControl mapControl, String key, String urlTemplate, TileSettings settings, boolean secure) {
        super(urlTemplate, key);
        this.settings = settings;
        this.mapControl = mapControl;
        // init stores secure before calling setUrl, because setUrl depends on it.
        this.init(key, urlTemplate, secure);
    }

    protected void init(String key, String urlTemplate, boolean secure) {
        this.secure = secure;
        this.setUrl(urlTemplate);
    }


    public TileSource setUrl(String url) {
        if (url.contains(String.format(LOCALE, "http%s://", secure ? "" : "s"))) {
            this.url = url.replace(
                    String.format(LOCALE, "http%s://", secure ? "" : "s"),
                    String.format(LOCALE, "http%s://", secure ? "s" : "")
            );
        } else {
            this.url = url;
        }

        return this;
    }

    @Override
    public TileSource setKey(String key) {
        // The argument is ignored and the key given to the constructor stays.
        return this;
    }

    public String getTileUrl(TileIndex tile, boolean retina) {
        return this.buildUrl(this.url, tile, retina);
    }

    /**
     * 生成瓦片接口
     */
    protected String buildUrl(String template, TileIndex tile, boolean retina) {
        // This runs only for the two TIANDITU keys, when the template has an &tk= parameter and
        // the token is non-empty. Everything from &tk= to the end is compared with &tk=TOKEN, so
        // anything after the token is replaced along with it. Only the local template changes, so
        // the check repeats on every call.
        if ((TileLayerManager.KEY_TIANDITU_SAT.equals(key) ||
                TileLayerManager.KEY_TIANDITU_LABEL.equals(key))
                && template.contains("&tk=")
                && !TextUtils.isEmpty(TileLayerManager.TIANDITU_TOKEN)) {
            String newTdtToken = "&tk=" + TileLayerManager.TIANDITU_TOKEN;
            String oldTdtToken = template.substring(template.indexOf("&tk="), template.length());
            if (!newTdtToken.equals(oldTdtToken)) {
                Log.e("newTdtToken", "tk updated");
                template = template.replace(oldTdtToken, newTdtToken);
            }
        }

        String workingRangeCode = getWorkingRangeCode();
        return template.replace("{z}", String.valueOf(tile.getZoom())).replace("{x}", String.valueOf(tile.getX())).
                replace("{y}", String.valueOf(tile.getY())).replace("{2x}", retina ? "@2x" : "").replace("{mask}", workingRangeCode);

    }

    public String[] getTileUrls(TileIndex tile, boolean retina) {
        String s = getTileUrl(tile, retina);
        // An empty URL gives null, which loadTile logs before returning null.
        if (!TextUtils.isEmpty(s)) {
            return new String[]{s};
        } else return null;
    }

    private String getWorkingRangeCode() {
        String workingRangeCode = "";
        // The sources are tried in order. First comes the explicit working range. Next, if the
        // tile login is marked invalid, the user login's code is used. Otherwise the tile login's
        // code is used. A login that is not active leaves the code as "".
        if (LoginSet.isUseWorkingRange) {
            workingRangeCode = LoginSet.workingRangeCode;
        } else if (LoginSet.isTileLoginInvalid) {
            if (LoginSet.userLogin.isLogin()) {
                workingRangeCode = LoginSet.userLogin.getLoginInfo().getZqcode();
            }
        } else {
            if (LoginSet.tileLogin.isLogin()) {
                workingRangeCode = LoginSet.tileLogin.getLoginInfo().getZqcode();
            }
        }
        if (workingRangeCode == null) {
            workingRangeCode = "";
        }
        return workingRangeCode;
    }

    /**
     * Draws src over dest at (0,0) and returns dest. Results from several URLs therefore stack
     * onto the first bitmap that succeeded, with later ones on top.
     */
    private Bitmap drawInto(Bitmap src, Bitmap dest) {
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, 0, 0, PAINT);
        return dest;
    }

    @Override
    public TileBitmap loadTile(TileCache tileCache, TileIndex tile, boolean retina, boolean online) {
        LayerCoordinateSystem coordinateSystem = mapControl.getTileLayerManager().getCoordinateSystem();
        int type;
        // A coordinate system decides the load type per key. Otherwise one app-wide setting
        // applies to every key.
        if (coordinateSystem != null) {
            type = coordinateSystem.getLoadType(key);
        } else {
            type = AppSettings.getInstance().getInt("loadWebtileType", 1);
        }

        // 类型 4、5 先在线下载，其余类型先读取缓存和本地磁盘
        if (type != 4 && type != 5) {
            long startTime = System.currentTimeMillis();
            // The cache is checked first, and the time the read took is logged when it hits.
            TileBitmap cached = tileCache.readTile(tile);
            if (cached != null) {
                AppLog.log("", "Refresh Track MzWebTileSource-CacheableBitmapDrawable. getTileFromDisk time = "
                        + (System.currentTimeMillis() - startTime));
                return cached;
            }
            // The disk copy lives at <current project>/<key>/<tile file name>. fetchTile rewrites
            // this same path.
            String imgPath = settings.getCurrentProject() + File.separator + key + File.separator + tile.getFileName();
            File file = new File(imgPath);
            if (file.exists() && file.isFile()) {
                Bitmap decoded = BitmapFactory.decodeFile(imgPath);
                if (decoded != null) {
                    return tileCache.createTile(tile, decoded);
                }
            }
            // When offline, a miss in both cache and disk returns null without touching the
            // network.
            if (!online) {
                return null;
            }
            String[] strings = getTileUrls(tile, retina);
            if (strings == null) {
                RunLogger.log("瓦片" + tile.getName() + "url为空");
                return null;
            }
            Bitmap result = null;
            for (String urlstr : strings) {
                AppLog.log("", "MzWebTileSource url = { " + urlstr + " }");
                Log.e("getDrawableFromTile",urlstr );
                Bitmap bitmap = fetchTile(tile, urlstr, tileCache, imgPath);
                if (bitmap != null) {
                    if (result == null) {
                        result = bitmap;
                    } else {
                        result = drawInto(bitmap, result);
                    }
                }
            }
            if (result != null) {
                // The combined bitmap is cached and returned here, even though fetchTile already
                // cached each bitmap it downloaded.
                return tileCache.cacheTile(tile, result);
            }
        } else {
            // 下载那些还没下的图片，随便读取本地磁盘图片
            if (online) {
                String[] strings = getTileUrls(tile, retina);
                if (strings == null) {
                    RunLogger.log("瓦片" + tile.getName() + "url为空");
                    return null;
                }
                Bitmap result = null;
                for (String urlstr : strings) {
                    AppLog.log("", "MzWebTileSource url = { " + urlstr + " }");
                    String imgPath = settings.getCurrentProject() + File.separator + key + File.separator + tile.getFileName();
                    Bitmap bitmap = fetchTile(tile, urlstr, tileCache, imgPath);
                    if (bitmap != null) {
                        if (result == null) {
                            result = bitmap;
                        } else {
                            result = drawInto(bitmap, result);
                        }
                    }
                }
                if (result != null) {
                    TileBitmap cachedTile = tileCache.cacheTile(tile, result);
                    // A null from cacheTile does not end the method; it falls through to the cache
                    // and disk reads below.
                    if (cachedTile != null) {
                        return cachedTile;
                    }
                }
            }
            // 从缓存中读取地图
            TileBitmap bitmap = tileCache.readTile(tile);
            if (bitmap != null) {
                return bitmap;
            }
            String imgPath = settings.getCurrentProject() + File.separator + key + File.separator + tile.getFileName();
            File file = new File(imgPath);
            if (file.exists() && file.isFile()) {
                Bitmap decoded = BitmapFactory.decodeFile(imgPath);
                if (decoded != null) {
                    return tileCache.createTile(tile, decoded);
                }
            }
        }
        return null;
    }

    public Bitmap fetchTile(TileIndex tile, String url, TileCache tileCache, String imgPath) {
        Bitmap bitmap = null;
        // The counter is raised before the try block so that the finally block's decrement
        // balances it on every path.
        pendingDownloads.incrementAndGet();
        try {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            URL tileUrl = new URL(url);
            byte[] data = HttpUtils.download(tileUrl);
            if (data == null) {
                RunLogger.log("下载瓦片" + tile.getName() + "失败 url:" + url);
                return null;
            }
            //保存图片到磁盘（仅覆盖已存在的文件）
            File file = new File(imgPath);
            if (file.exists()) {
                // An existing file is deleted and rewritten with the downloaded bytes in 8192-byte
                // chunks. The bytes are written as received, not re-encoded from the bitmap.
                file.delete();
                InputStream inputStream = null;
                //写入到磁盘
                OutputStream outputStream = null;
                try {
                    inputStream = new ByteArrayInputStream(data);
                    outputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }

            //在缓存中保存地图
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                tileCache.cacheTile(tile, bitmap);
                // rowBytes × height is divided by 1024 as an integer before the cast. For example,
                // a 256×256 ARGB_8888 tile gives 1024 × 256 / 1024 = 256 KB added to the total.
                GeoMap.totalBitmapKb += (double) (bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            } else {
                RunLogger.log("瓦片" + tile.getName() + "失败转换bitmap失败");
            }
        } catch (Throwable e) {
            Log.e("MzWebTileSource", "Error downloading MzTileBean: " + url + ":" + (e));
            return null;
        } finally {
            this.pendingDownloads.decrementAndGet();
        }
        return bitmap;
    }

}
