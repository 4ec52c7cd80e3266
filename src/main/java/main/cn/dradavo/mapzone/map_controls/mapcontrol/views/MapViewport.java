/*
 * Models the visible map window: centre in map units (centerX, centerY), size in pixels,
 * resolution in map units per pixel, and dpi. Screen to map conversion flips y, because screen y
 * grows downward and map y grows upward. Scale and resolution are linked through dpi and a ground
 * resolution that depends on whether the coordinate system is geographic, projected or neither.
 * coordSystem must be set before setScale does anything. centerGeo serves as a reusable point for
 * setCenter and geoToScreen. The zoom methods change resolution and cap scale at scaleLimit.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.calvira.dradavo.common.DateUtils;
import com.calvira.dradavo.common.RunLogger;

import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import workspace.model.QueryRequest;

/**
 * 地图显示窗口模型
 */
public class MapViewport {
    /**
     * Public lock object; within this class only zoomOutAt synchronizes on it.
     */
    public Object lock = new Object();
    /**
     * 地图坐标系
     */
    private CoordinateSystem coordSystem;

    /**
     * 视图中心点
     */
    private GeoPoint centerGeo;

    /**
     * 显示中心点相对于地图源数据的位移。
     */
    private volatile double centerX = 0;
    private volatile double centerY = 0;
    private double width = 400;
    private double height = 400;
    /**
     * Screen position of the map centre. setSize makes it exactly half the size, but the
     * six-argument constructor shifts it by centerPoint.
     */
    private double halfWidth = 200;
    private double halfHeight = 200;
    /**
     * 地图分辨率，表示地图上一个像素所代表的地图实际距离大小
     */
    private double resolution = 1;
    /**
     * 屏幕分辨率（dpi）
     * 用于计算地图比例尺所需的参数
     */
    private float dpi = 300;
    /**
     * 比例尺的上限值
     */
    private long scaleLimit = 200000000L;

    /**
     * Reused and returned by getScreenRect, so every caller shares this instance and a later call
     * overwrites it. scratchRect works the same way for getRectFor.
     */
    private Rect boundsRect = new Rect();
    /**
     * 避免创建新的临时对象, 使用成员变量作为临时对象
     * 在方法中使用, 避免对象多次创建
     */
    private Rect scratchRect = new Rect();

    /**
     * Converts degrees to metres: one degree of longitude at latitude lat spans cos(lat)·2π·R/360,
     * about 111319 m at the equator.
     */
    private static final double EarthRadius = 6378137.0;  //地球半径

    /**
     * 获取视口左下角所在坐标
     */
    private final GeoPoint getMinCorner() {
        // Uses width/2 rather than halfWidth, so the corners stay symmetric about the centre. For
        // centre (1000,2000), width 400 and resolution 2, x = 600. Values pass through float.
        double x = (float) (centerX - width /2* resolution);
        double y = (float) (centerY-height/2*resolution);
        return new GeoPoint(coordSystem, x, y);
    }

    /**
     * 获取视口右上角所在坐标
     */
    private final GeoPoint getMaxCorner() {
        double x = (float) (centerX + width /2* resolution);
        double y = (float) (centerY+height/2*resolution);
        return new GeoPoint(coordSystem, x, y);
    }

    public MapViewport() {
    }

    /**
     * Copies every field except lock, the two Rects and scaleLimit. centerGeo is cloned so the two
     * viewports do not share the working point, which requires centerGeo to be non-null.
     */
    public void copyTo(MapViewport mapViewport) {
        mapViewport.coordSystem = this.coordSystem;
        mapViewport.centerGeo = this.centerGeo.clone();
        mapViewport.centerX = this.centerX;
        mapViewport.centerY = this.centerY;
        mapViewport.width = this.width;
        mapViewport.height = this.height;
        mapViewport.halfWidth = this.halfWidth;
        mapViewport.halfHeight = this.halfHeight;
        mapViewport.resolution = this.resolution;
        mapViewport.dpi = this.dpi;
    }

    /**
     * 改变地图视图的显示大小
     * 宽度和高度两个参数，以像素为单位
     *
     * @param width
     * @param height
     */
    public final void setSize(double width, double height) {
            // Recomputes halfWidth and halfHeight as exact halves, dropping any centerPoint offset
            // given to the constructor.
            this.width = width;
            this.height = height;
            this.halfWidth = this.width / 2;
            this.halfHeight = this.height / 2;
    }

    /**
     * 获得地图中心点
     */
    public GeoPoint getCenter() {
        return new GeoPoint(coordSystem, centerX, centerY);
    }

    /**
     * 获取地图坐标系
     */
    public CoordinateSystem getCoordSystem() {
        return coordSystem;
    }

    /**
     * 获取地图X坐标
     * @return the x
     */
    public final double getCenterX() {
        return centerX;
    }

    /**
     * 获取地图Y坐标
     * @return the y
     */
    public final double getCenterY() {
        return centerY;
    }

    /**
     * 从分辨率转换成比例尺
     * @return 比例尺
     */
    public double getScale() {
        // dpi/0.0254 gives pixels per metre; scale is ground metres per pixel times that. At dpi
        // 300 this is about 11811 px/m, so 1 m/px gives a scale of about 11811.
        final double dotsPerMetre = dpi / 0.0254;
        double res_ground = getGroundResolution();
        return res_ground * dotsPerMetre;
    }

    /**
     * Geographic: resolution in degrees times metres per degree of longitude at the centre
     * latitude. Projected: resolution times cos(latitude). Otherwise: resolution unchanged.
     * Without a coordinate system it returns 0, which makes getScale 0.
     */
    public double getGroundResolution() {
        if (coordSystem == null)
            return 0;
        double resGround = 0;
        if (coordSystem.isGeographic()) {
            double[] lonLa = new double[2];
            CoordinateSystem.projectToLonLat(centerX, centerY, lonLa);
            double lat = lonLa[1];
            double dLatitude = Math.cos(lat * Math.PI / 180) * 2 * Math.PI * EarthRadius / 360;
            resGround = resolution * dLatitude;
        } else {
            if (coordSystem.isProjected()) {
                double[] lonLa = new double[2];
                CoordinateSystem.projectToLonLat(centerX, centerY, lonLa);
                double lat = lonLa[1];
                double cosLat = Math.cos(lat * Math.PI / 180);
                resGround = cosLat * resolution;
            } else {
                resGround = resolution;
            }
        }
        return resGround;
    }

    /**
     * 取得分辨率
     * @return the res
     */
    public double getResolution() {
        return resolution;
    }

    /** 获取地图显示中心 */
    public PointF getHalfSize() {
        return new PointF((float)halfWidth, (float)halfHeight);
    }

    public double getHalfWidth() {
        return halfWidth;
    }

    public double getHalfHeight() {
        return halfHeight;
    }

    public Rect getScreenRect(){
        // Always starts at (0,0); the size is taken from doubled half sizes, so a constructor
        // offset widens it.
        boundsRect.left = 0;
        boundsRect.top = 0;
        boundsRect.right = (int) ( halfWidth *2);
        boundsRect.bottom = (int) ( halfHeight *2);
        return boundsRect;
    }

    public Envelope getBounds() {
        GeoPoint minP = getMinCorner();
        GeoPoint maxP = getMaxCorner();
        // Y is ordered with min/max, while x is taken directly from the corners.
        return new Envelope(coordSystem, minP.getX(), maxP.getX(),
                Math.min(minP.getY(), maxP.getY()), Math.max(minP.getY(), maxP.getY()));
    }

    public Rect getViewRect() {
        final double screenX0 = this.halfWidth;
        final double screenY0 = this.halfHeight;
        // The origin is halfWidth − width/2, which is the constructor's centerPoint offset. Width
        // 400 and centerPoint.x 10 give halfWidth 210 and left 10.
        final int rectX0 = (int) (screenX0 - this.width / 2);
        final int rectY0 = (int) (screenY0 - this.height / 2);
        return new Rect(rectX0, rectY0, rectX0 + (int) this.width, rectY0 + (int) this.height);
    }

    /**
     * 当用户通过手势或键盘操作改变比例尺，我们需要检查该比例尺是否在我们限制的范围内
     */
    public void clampScale() {
        // Applies only an upper bound. setScale recomputes resolution just under the limit and
        // calls clampScale again, which then finds the scale below the limit. With no coordinate
        // system, getScale is 0 and nothing is clamped.
        if (scaleLimit < getScale()) {
            setScale(scaleLimit - 1);
        }
    }

    /**
     * 追踪当前的调用序列，便于排查定位所在函数的调用栈的情况
     */
    public void logStackTrace() {
        // Builds one "Class.method(File:line)" line per frame of the current call stack and queues
        // it for RunLogger.
        Throwable ex = new Throwable();
        StackTraceElement[] stackElements = ex.getStackTrace();
        StringBuilder stringBuilder = new StringBuilder();
        if (stackElements != null) {
            for (int i = 0; i < stackElements.length; i++) {
                stringBuilder.append(stackElements[i].getClassName());
                stringBuilder.append(".");
                stringBuilder.append(stackElements[i].getMethodName());
                stringBuilder.append("(");
                stringBuilder.append(stackElements[i].getFileName());
                stringBuilder.append(":");
                stringBuilder.append(stackElements[i].getLineNumber() + ")");
                stringBuilder.append("\n");
            }
        }
        String statckInfo = stringBuilder.toString();
        RunLogger.enqueueMessage("堆栈信息：" + statckInfo);
    }

    /**
     * 分辨率缩小2倍
     */
    public final void zoomOut() {
        // Halving resolution makes each pixel cover half the ground and halves the scale. Only the
        // upper scale bound is checked.
        resolution /= 2;
        clampScale();
    }

    /**
     * 分辨率放大2倍
     */
    public final void zoomIn() {
        // Doubling resolution doubles the scale, which clampScale may then cap at scaleLimit.
        resolution *= 2;
        clampScale();
    }

    @Override
    public String toString() {

        String preX = "X:";
        String preY = ",Y:";
        String preRes = ",分辨率：";

        StringBuffer sb = new StringBuffer();
        sb.append(preX + centerX + preY + centerY + preRes + resolution);
        return sb.toString();
    }

    /**
     * 重载克隆，便于进行地图重要参数的备份
     */
    @Override
    public MapViewport clone() {
        // Same field set as copyTo, so it also needs a non-null centerGeo.
        MapViewport mapViewport = new MapViewport();
        mapViewport.coordSystem = this.coordSystem;
        mapViewport.centerGeo = this.centerGeo.clone();
        mapViewport.centerX = this.centerX;
        mapViewport.centerY = this.centerY;
        mapViewport.width = this.width;
        mapViewport.height = this.height;
        mapViewport.halfWidth = this.halfWidth;
        mapViewport.halfHeight = this.halfHeight;
        mapViewport.resolution = this.resolution;
        mapViewport.dpi = this.dpi;
        return mapViewport;
    }

    /**
     * 在指定屏幕点处将分辨率减半，并保持该点在屏幕上的位置不变
     * @param p
     */
    public final void zoomOutAt(PointF p) {
        // Centres on the map point under p, halves resolution, then pans back by p's pixel offset
        // so that point stays under p. With halfWidth 200, p.x 300, resolution 2 and centerX 0:
        // geo x is 200, resolution becomes 1, and the pan gives centerX 100. Screen x 300 then
        // maps back to 200.
        synchronized (lock) {
            GeoPoint geoCenter = screenToGeo(p);
            setCenter(geoCenter);
            resolution /= 2;
            PointF centerPoint = getHalfSize();
            float offsetX = p.x - centerPoint.x;
            float offsetY = p.y - centerPoint.y;
            panBy(offsetX, offsetY);
        }

    }

    public void setCoordSystem(CoordinateSystem coordSystem) {
        // Logs the call stack, thread and time. Logging errors are caught, so the assignment and
        // the reset below still happen.
        this.coordSystem = coordSystem;
        // 打印函数执行日志信息
        try{
            StackTraceElement[] stackElements = new Throwable().getStackTrace();
            StringBuilder stringBuilder = new StringBuilder();
            if (stackElements != null) {
                for (int i = 0; i < stackElements.length; i++) {
                    stringBuilder.append(stackElements[i].getClassName());
                    stringBuilder.append(".");
                    stringBuilder.append(stackElements[i].getMethodName());
                    stringBuilder.append("(");
                    stringBuilder.append(stackElements[i].getFileName());
                    stringBuilder.append(":");
                    stringBuilder.append(stackElements[i].getLineNumber() + ")");
                    stringBuilder.append("\n");
                }
            }
            String statckInfo = stringBuilder.toString();
            RunLogger.log("setCoordinateSystemt: coordSystem = " + coordSystem);
            if (coordSystem != null) {
                RunLogger.log("setCoordinateSystemt: coordSystem = " + coordSystem.getName());
                RunLogger.log("setCoordinateSystemt: coordSystem = " + coordSystem.getCode());
            }
            RunLogger.log("time :  " + DateUtils.currentTime() + "   " + System.currentTimeMillis());
            RunLogger.log( "当前线程：" + Thread.currentThread().getName());
            RunLogger.log( "堆栈信息：" + statckInfo);
        }catch (Exception e){
            RunLogger.log(Log.getStackTraceString(e));
            RunLogger.log( "setCoordinateSystem->" + e.getMessage());
        }
        // Replaces the working point with (0,0) in the new system; centerX and centerY keep their
        // old values.
        this.centerGeo = new GeoPoint(this.coordSystem, 0, 0);
    }

    public MapViewport(CoordinateSystem coordinateSystem,
                       double rpx, double rpy, double scale,
                       PointF centerPoint, int dpi) {
        this.width = rpx;
        this.height = rpy;
        // centerPoint shifts where the map centre appears on screen. coordSystem is assigned
        // before setScale because setScale returns early on null. Its latitude comes from centre
        // (0,0).
        this.halfWidth = this.width / 2 + centerPoint.x;
        this.halfHeight = this.height / 2 + centerPoint.y;
        this.coordSystem = coordinateSystem;
        this.centerGeo = new GeoPoint(this.coordSystem, 0, 0);
        this.dpi = dpi;
        setScale(scale);
    }

    /**
     * 计算屏幕点在大地投影平面上的坐标
     *
     * @param xp
     * @param yp
     */
    public final GeoPoint setRectCenterAndReturn(float xp, float yp) {
        // Screen to map: x grows right and y is flipped. With half sizes 200, resolution 2 and
        // centre (1000,5000), screen point (250,150) gives (1100,5100).
        double x = centerX + (xp - halfWidth) * resolution;
        double y = centerY - (yp - halfHeight) * resolution;
        return new GeoPoint(coordSystem,x,y);
    }

    public Envelope getPaddedBounds() {
        // Uses a 5-pixel margin. Screen top-left gives minimum x and maximum y because of the y
        // flip, and each edge is clamped to the coordinate system's extent.
        float pad = 5;
        PointF pMin = new PointF(-pad, -pad);
        PointF pMax = new PointF((float) width + pad, (float) height + pad);
        GeoPoint min = screenToGeo(pMin);
        GeoPoint max = screenToGeo(pMax);
        double minX = Math.max(min.getX(), coordSystem.getMinX());
        double maxX = Math.min(max.getX(), coordSystem.getMaxX());
        double minY = Math.max(max.getY(), coordSystem.getMinY());
        double maxY = Math.min(min.getY(), coordSystem.getMaxY());
        return new Envelope(coordSystem, minX, maxX, minY, maxY);
    }

    /**
     * 设置地图中心点，先将点转换到地图坐标系。
     * @param p
     */
    public void setCenter(GeoPoint p) {
        try {
            // Transforms p into the working point in this viewport's system, then takes its
            // coordinates. On exception the stack is logged and the centre is left unchanged.
            CoordinateSystem.transform(p, centerGeo);
            setCenterCoords(centerGeo.getX(), centerGeo.getY());
        } catch (Exception e) {
            logStackTrace();
            RunLogger.log( "setMapCenter->" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 进行地图视图中心点的具体属性修改
     * @param gx
     * @param gy
     */
    public final void setCenterCoords(double gx, double gy) {
        centerX = gx;
        centerY = gy;
    }

    /**
     * 按倍数缩放分辨率
     *
     * @param factor
     */
    public void zoomBy(double factor) {
        // A factor above 1 increases resolution and scale; a factor of 0.5 matches zoomOut.
        resolution *= factor;
        clampScale();
    }

    /**
     * 把一堆坐标转换为屏幕坐标
     *
     * @param coords
     */
    public final float[] toScreenCoords(double[] coords) {
        // Reads interleaved x,y pairs. An odd trailing value stays 0. Rounding adds 0.5 and
        // truncates through long: with centerX 0, resolution 2 and halfWidth 200, x 5 gives 200 +
        // 3 = 203.
        float[] coordsScreen = new float[coords.length];
        for (int i = 0; i < coordsScreen.length / 2; i++) {
            double xScreen = halfWidth + (long) ((coords[i * 2] - centerX) / resolution + 0.5);
            double yScreen = halfHeight - (long) ((coords[i * 2 + 1] - centerY) / resolution + 0.5);
            coordsScreen[i * 2] = (float) xScreen;
            coordsScreen[i * 2 + 1] = (float) yScreen;
        }
        return coordsScreen;
    }

    /**
     * 获取背景图在Canvas上矩阵的范围
     */
    public Rect getRectFor(final MapViewport bgViewport) {
        // Places an image drawn for bgViewport on this viewport. A background resolution of 4
        // against 2 gives a ratio of 2, so 400 px becomes 800 px. The top-left corner is the
        // background's screen origin mapped through geo coordinates. The shared scratchRect is
        // returned.
        final double scale = bgViewport.getResolution() / resolution;
        final int scaledWidth = (int) (scale * (bgViewport.getHalfWidth() * 2));
        final int scaledHeight = (int) (scale * (bgViewport.getHalfHeight() * 2));
        PointF topLeft = geoToScreen(bgViewport.setRectCenterAndReturn(0, 0));

        scratchRect.left = (int) topLeft.x;
        scratchRect.top = (int) topLeft.y;
        scratchRect.right = (int) topLeft.x + scaledWidth;
        scratchRect.bottom = (int) topLeft.y + scaledHeight;
        return scratchRect;
    }

    /**
     * 地理坐标点转换到屏幕值
     * @param p
     */
    public final PointF geoToScreen(GeoPoint p) {
        // Overwrites the working point centerGeo, which setCenter also uses, so results depend on
        // that shared state.
        if(!p.getCoordSystem().equals(coordSystem)){
            CoordinateSystem.transform(p, centerGeo);
        }else{
            centerGeo.setX(p.getX());
            centerGeo.setY(p.getY());
        }
        double xScreen = halfWidth + (long) ((centerGeo.getX() - centerX) / resolution - 0.5);
        double yScreen = halfHeight - (long) ((centerGeo.getY() - centerY) / resolution + 0.5);
        return new PointF((float) xScreen, (float) yScreen);
    }

    /**
     * 从屏幕坐标转换成地图坐标
     */
    public final GeoPoint screenToGeo(PointF screenPoint) {
        return setRectCenterAndReturn(screenPoint.x, screenPoint.y);
    }

    public QueryRequest getMapInfo() {
        // Packages the padded bounds and the ground resolution into a QueryRequest.
        Envelope envelope = getPaddedBounds();
        String token = "";
        String projectId = "";
        return new QueryRequest(token, projectId, envelope, getGroundResolution());
    }

    /**
     * 按屏幕像素偏移平移地图中心
     */
    public void panBy(float dx, float dy) {
        // Dragging content right by dx pixels moves the centre left by dx·resolution. With dx 10
        // and resolution 2, centerX drops by 20. The y sign is reversed by the screen flip.
        centerX -= dx * resolution;
        centerY += dy * resolution;
    }

    /** 从比例尺转换成分辨率 */
    public void setScale(double scale) {
        // Inverse of getScale; without a coordinate system, resolution is left unchanged. A scale
        // of 11811 at dpi 300 in a non-geographic, non-projected system gives resolution of about
        // 1.
        if(coordSystem == null)
            return;
        final double dotsPerMetre = dpi / 0.0254;
        double res_ground = scale / dotsPerMetre;
        if (coordSystem.isGeographic()) {
            double[] lonLa = new double[2];
            CoordinateSystem.projectToLonLat(centerX, centerY, lonLa);
            double lat = lonLa[1];
            double dLatitude = Math.cos(lat * Math.PI / 180) * 2 * Math.PI * EarthRadius / 360;
            resolution = res_ground / dLatitude;
        } else {
            if (coordSystem.isProjected()) {
                double[] lonLa = new double[2];
                CoordinateSystem.projectToLonLat(centerX, centerY, lonLa);
                double lat = lonLa[1];
                double cosLat = Math.cos(lat * Math.PI / 180);
                resolution = res_ground / cosLat;
            } else {
                resolution = res_ground;
            }
        }
        clampScale();
    }

    /**
     * 设置屏幕分辨率
     * @param dpi
     */
    public void setDpi(float dpi) {
        // Resolution is not recomputed, so for the same resolution getScale changes in proportion
        // to dpi.
        this.dpi = dpi;

    }
}
