/*
 * Enumerates chat bubble layouts, each pairing a side (left or right) with a content kind and an
 * integer code.
 */
package com.dralara.arpera.enums;

public enum BubbleType {

	INVALID_TYPE (-1),
    LEFT_DESCRIPTION (0),
    LEFT_IMAGEYOUTUBE (1),
    LEFT_AUDIO (2),
    RIGHT_DESCRIPTION (3),
    RIGHT_IMAGEYOUTUBE (4),
    RIGHT_AUDIO (5),
    LEFT_EMOJI (6),
    RIGHT_EMOJI (7);
	
    private int value;

    private BubbleType(int value) {
        this.value = value;
    }
}
