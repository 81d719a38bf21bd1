package com.zentetor.resources;

import com.zentetor.viewer.R;

/**
 * The application's resource ids under the names the code uses; each nested class is one of R's.
 */
public final class AppResources {
    public static class StringResources extends R.string {}
    public static class string extends R.string {}
    public static class key extends R.string {}
    public static class IdResources extends R.id {}
    public static class Ids extends R.id {}
    public static class id extends R.id {}
    public static class LayoutIds extends R.layout {}
    public static class LayoutResources extends R.layout {}
    public static class layout extends R.layout {}
    public static class DrawableIds extends R.drawable {}
    public static class drawable extends R.drawable {}
    public static class ColorIds extends R.color {}
    public static class color extends R.color {}
    public static class DimenIds extends R.dimen {}
    public static class ArrayResources extends R.array {}
    public static class PluralResources extends R.plurals {}
    public static class AnimResources extends R.anim {}
    public static class MenuResources extends R.menu {}
    public static class RawResources extends R.raw {}
    public static class StyleIds extends R.style {}
    public static class StyleableIds extends R.styleable {}
    public static class XmlResources extends R.xml {}
}
