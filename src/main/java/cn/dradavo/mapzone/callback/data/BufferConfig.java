/*
 * Buffer configuration type whose one constructor takes an integer unit.
 */
package cn.dradavo.mapzone.callback.data;

public class BufferConfig {
    public BufferConfig(int unit){
    }
}
