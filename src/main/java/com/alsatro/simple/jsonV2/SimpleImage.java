package com.alsatro.simple.jsonV2;

import com.alsatro.simple.cache.ImageV2;

/**
 * A story image as parsed by Gson; the keys url, caption and credit come from ImageV2's fields.
 */
public class SimpleImage extends ImageV2 {
}
