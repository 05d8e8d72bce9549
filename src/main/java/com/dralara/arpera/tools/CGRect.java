/*
 * Rectangle given by origin and size, whose helpers return the far edges: x 10 with width 30 gives
 * getXFromReference 40.
 */
package com.dralara.arpera.tools;

public class CGRect {
    public float x, y, height, width;

    /**
     * Arguments take width before height, unlike the order of the field declarations.
     */
    public CGRect(float x, float y, float width, float height){
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public CGRect(){
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }

    public float getXFromReference(){
        return x + width;
    }

    public float getYFromReference(){
        return y + height;
    }
}
