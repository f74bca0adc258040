/*
 * Builds the RenderScript Element that describes the script's Photo struct. Fields are laid out in
 * memory in the order they are added, so names, types and order must match the script struct field
 * for field, including its padding.
 */
package com.teltario.livewallpaper.myframe;

import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import java.lang.ref.WeakReference;

public class ScriptField_Photo extends Script.FieldBase {
    private static java.lang.ref.WeakReference<Element> mElementCache = new java.lang.ref.WeakReference<Element>(null);

    public static Element createElement(RenderScript rs) {
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.ALLOCATION(rs), "texture");
        eb.add(Element.I32(rs), "width");
        eb.add(Element.I32(rs), "height");
        eb.add(Element.I32(rs), "outWidth");
        eb.add(Element.I32(rs), "outHeight");
        eb.add(Element.F32(rs), "faceX");
        eb.add(Element.F32(rs), "faceY");
        eb.add(Element.I32(rs), "outFaceX");
        eb.add(Element.I32(rs), "outFaceY");
        eb.add(Element.F32(rs), "alpha");
        eb.add(Element.I32(rs), "effect");
        eb.add(Element.BOOLEAN(rs), "enablePan");
        eb.add(Element.BOOLEAN(rs), "enableScroll");
        // After the I32 effect field, the two 1-byte booleans take 2 bytes. This 2-byte pad brings
        // the offset back to a multiple of 4, so signX starts aligned.
        eb.add(Element.U16(rs), "#rs_padding_1");
        eb.add(Element.I32(rs), "signX");
        eb.add(Element.I32(rs), "signY");
        eb.add(Element.F32(rs), "startX");
        eb.add(Element.F32(rs), "startY");
        eb.add(Element.F32(rs), "moveX");
        eb.add(Element.F32(rs), "moveY");
        eb.add(Element.I32(rs), "zoomType");
        eb.add(Element.F32(rs), "zoomValue");
        eb.add(Element.F32(rs), "shutterMoveX");
        return eb.create();
    }

}
