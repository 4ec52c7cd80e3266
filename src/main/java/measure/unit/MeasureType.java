/*
 * Enumerates three measurement modes: length, area, and both combined.
 */
package measure.unit;

public enum MeasureType {
    /**
     * 测量长度
     */
    MeasureLength,
    /**
     * 测量面积
     */
    MeasureArea,
    /**
     * 混合测量
     */
    MeasureAreaAndLength
}
