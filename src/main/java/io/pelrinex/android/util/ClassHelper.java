/*
 * Loads a class by trying two names in turn and returns the first one Class.forName finds, or null
 * when neither resolves.
 */
package io.pelrinex.android.util;

/**
 * 类加载器
 */
public class ClassHelper {
    /**
     * 使用不同的类名获取该类，类名包名其中的级别可能不相同
     * @param className1 类名1
     * @param className2 类名2
     * @return 类
     */
    public static Class<?> forName(String className1, String className2) {
        // Stays null unless some lookup succeeds; a stack trace is printed only when the very last
        // fallback fails.
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className1);
        } catch (ClassNotFoundException e) {
            try {
                clazz = Class.forName(className2);
            } catch (ClassNotFoundException ex) {
                // The extra chain runs only when the first name ends with the support ViewPager
                // name. It tries the AndroidX ViewPager, then the internal platform one, then
                // android.view.View, so such callers get a class, at worst View. For any other
                // name, two misses give null.
                if (className1.endsWith("support.v4.view.ViewPager")) {
                    try {
                        clazz = Class.forName("androidx.viewpager.widget.ViewPager");
                    } catch (ClassNotFoundException classNotFoundException) {
                        try {
                            clazz = Class.forName("com.android.internal.widget.ViewPager");
                        } catch (ClassNotFoundException classNotFoundException2) {
                            try {
                                clazz = Class.forName("android.view.View");
                            } catch (ClassNotFoundException notFoundException) {
                                notFoundException.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return clazz;
    }
}
