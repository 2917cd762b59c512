package com.seldarex.unarchiver;

import org.robolectric.annotation.Implements;

@Implements(P7Zip.class)
public class ShadowP7Zip {
}
