/*
 * Process-wide holder of one integer value, starting at 0, and a boolean flag, starting false;
 * getInstance creates the single instance on its first call.
 */
package cn.dradavo.mapzone.project;

public class StateHolder {
    private static StateHolder instance = null;
    private int value = 0;

    private StateHolder(){
    }

    public static StateHolder getInstance(){
        if(instance == null){
            instance = new StateHolder();
        }

        return instance;
    }
    public int getValue() {
        return value;
    }
    public void setValue(int value) {
        this.value = value;
    }
    boolean flag = false;

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
