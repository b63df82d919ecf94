// Stand-in for top.defaults.colorpicker.ColorObserver (no registry serves that library here).
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
