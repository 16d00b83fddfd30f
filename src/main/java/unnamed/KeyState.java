package unnamed;

public class KeyState {
    // directions and fire
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean fire;
    // fire key held in this frame
    public boolean action;
    // pointer: 0 up, 1 pressed, 2 dragged
    public int pointerState;
    public int pointerX;
    public int pointerY;

    // copies the live key state into this frame's copy
    public void update(KeyState keys) {
        up = keys.up;
        down = keys.down;
        left = keys.left;
        right = keys.right;
        fire = keys.fire;
        action = keys.fire;
        pointerState = keys.pointerState;
        pointerX = keys.pointerX;
        pointerY = keys.pointerY;
    }
}
