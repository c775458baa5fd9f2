// Stand-in for the Blur mod's config class: the screens Blur leaves unblurred.
package com.tterrag.blur.config;

import java.util.ArrayList;
import java.util.List;

public class BlurConfig {
    public static List<String> blurExclusions = new ArrayList<>();
}
