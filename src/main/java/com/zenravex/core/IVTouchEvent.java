package com.zenravex.core;

import android.graphics.Path;

class IVTouchEvent {

    /**
     * Amount of frames when the touch is inactive but still rendered to the next frames
     */
    public static int touchFrameCooldown = 0;

    /**
     * The pointer ID of this touch event
     */
    public int pointerId = 0;
    /**
     * Counter for how many frames this current path has been on cooldown
     */
    public int frameCooldown = 0;
    /**
     * The current path of the touch that has been rendered since the beginning of this touch event.
     */
    public Path path = new Path();

    /**
     * The x and y pos of the last touch event. This is what is used to render the path.
     */
    public float xPos, yPos;

    public boolean isActive;

    public IVTouchEvent(int pointerId) {
        this.pointerId = pointerId;
        isActive = true;
    }

    /**
     * When the cooldown has run out, the path restarts at this point. Otherwise the point extends
     * the path. Each update refills the cooldown from touchFrameCooldown, so with its default of 0
     * every update restarts the path.
     */
    public void UpdateTouch(float xPos, float yPos) {
        this.xPos = xPos;
        this.yPos = yPos;

        if (frameCooldown <= 0) {
            path.reset();
            path.moveTo(this.xPos, this.yPos);
        }
        else
            path.lineTo(xPos, yPos);

        frameCooldown = touchFrameCooldown;
    }
}
