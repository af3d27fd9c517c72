/*
 * Holds ten integer attribute ids in one shared public static array.
 */
package com.obvovex.video.livechat;

public final class AttributeIds {
    public static final int[] attributeIds = new int[]{2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365};
}
