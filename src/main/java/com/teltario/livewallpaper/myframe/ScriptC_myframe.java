/*
 * Java handle to the myframe RenderScript script. Each set_ method writes one script global,
 * addressed by a fixed slot index through setVar, and keeps the last value in a Java field. Each
 * invoke_ method packs its arguments into a FieldPacker and calls a script function by index. Slot
 * indices, function indices and packing order have to match the script's own declarations, or
 * values land in the wrong globals or arguments.
 */
package com.teltario.livewallpaper.myframe;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Font;
import android.renderscript.ProgramFragment;
import android.renderscript.ProgramStore;
import android.renderscript.ProgramVertex;
import android.renderscript.RenderScript;
import android.renderscript.Sampler;
import android.renderscript.ScriptC;

public class ScriptC_myframe extends ScriptC {
    /**
     * Loads the script from the resource id and caches the Element types for this context.
     * frameCtr and frameCtrMax are only set as Java fields here; no method sends them to the
     * script.
     */
    public ScriptC_myframe(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __SAMPLER = Element.SAMPLER(rs);
        __PROGRAM_FRAGMENT = Element.PROGRAM_FRAGMENT(rs);
        __PROGRAM_STORE = Element.PROGRAM_STORE(rs);
        __PROGRAM_VERTEX = Element.PROGRAM_VERTEX(rs);
        __FONT = Element.FONT(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __BOOLEAN = Element.BOOLEAN(rs);
        __I32 = Element.I32(rs);
        __F32 = Element.F32(rs);
        __ScriptField_Photo = ScriptField_Photo.createElement(rs);
        mExportVar_frameCtr = 0;
        mExportVar_frameCtrMax = 100;
    }

    /**
     * One 1-byte packer is shared by all boolean setters and reset before each reuse. Every setter
     * is synchronized on this object, so two setters never fill it at the same time.
     */
    private FieldPacker __rs_fp_BOOLEAN;
    /**
     * Slot number of the script global; setVar addresses the global by this index.
     */
    private final static int mExportVarIdx_gLinearClamp = 0;
    private Sampler mExportVar_gLinearClamp;

    public synchronized void set_gLinearClamp(Sampler v) {
        setVar(mExportVarIdx_gLinearClamp, v);
        // The Java copy only records the last value sent; nothing here reads it back.
        mExportVar_gLinearClamp = v;
    }

    private final static int mExportVarIdx_gProgFragmentTexture = 1;
    private ProgramFragment mExportVar_gProgFragmentTexture;

    public synchronized void set_gProgFragmentTexture(ProgramFragment v) {
        setVar(mExportVarIdx_gProgFragmentTexture, v);
        mExportVar_gProgFragmentTexture = v;
    }

    private final static int mExportVarIdx_gProgFragmentColor = 2;
    private ProgramFragment mExportVar_gProgFragmentColor;

    public synchronized void set_gProgFragmentColor(ProgramFragment v) {
        setVar(mExportVarIdx_gProgFragmentColor, v);
        mExportVar_gProgFragmentColor = v;
    }

    private final static int mExportVarIdx_gProgramStoreBlendAlpha = 3;
    private ProgramStore mExportVar_gProgramStoreBlendAlpha;

    public synchronized void set_gProgramStoreBlendAlpha(ProgramStore v) {
        setVar(mExportVarIdx_gProgramStoreBlendAlpha, v);
        mExportVar_gProgramStoreBlendAlpha = v;
    }

    private final static int mExportVarIdx_gProgramVertex = 4;
    private ProgramVertex mExportVar_gProgramVertex;

    public synchronized void set_gProgramVertex(ProgramVertex v) {
        setVar(mExportVarIdx_gProgramVertex, v);
        mExportVar_gProgramVertex = v;
    }

    private final static int mExportVarIdx_gFontTahoma = 5;
    private Font mExportVar_gFontTahoma;

    public synchronized void set_gFontTahoma(Font v) {
        setVar(mExportVarIdx_gFontTahoma, v);
        mExportVar_gFontTahoma = v;
    }
    
    private final static int mExportVarIdx_gTextureLoading = 6;
    private Allocation mExportVar_gTextureLoading;

    public synchronized void set_gTextureLoading(Allocation v) {
        setVar(mExportVarIdx_gTextureLoading, v);
        mExportVar_gTextureLoading = v;
    }
    
    private final static int mExportVarIdx_gDebug = 7;
    private boolean mExportVar_gDebug;

    /**
     * Booleans go to the script as a one-byte packed value instead of through a typed setVar
     * overload.
     */
    public synchronized void set_gDebug(boolean v) {
        if (__rs_fp_BOOLEAN != null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN = new FieldPacker(1);
        }
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_gDebug, __rs_fp_BOOLEAN);
        mExportVar_gDebug = v;
    }

    private final static int mExportVarIdx_gDebugFramerate = 8;
    private boolean mExportVar_gDebugFramerate;

    public synchronized void set_gDebugFramerate(boolean v) {
        if (__rs_fp_BOOLEAN != null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN = new FieldPacker(1);
        }
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_gDebugFramerate, __rs_fp_BOOLEAN);
        mExportVar_gDebugFramerate = v;
    }

    private final static int mExportVarIdx_gDebugFace = 9;
    private boolean mExportVar_gDebugFace;

    public synchronized void set_gDebugFace(boolean v) {
        if (__rs_fp_BOOLEAN != null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN = new FieldPacker(1);
        }
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_gDebugFace, __rs_fp_BOOLEAN);
        mExportVar_gDebugFace = v;
    }

    private final static int mExportVarIdx_gTimeFade = 13;
    private int mExportVar_gTimeFade;

    public synchronized void set_gTimeFade(int v) {
        setVar(mExportVarIdx_gTimeFade, v);
        mExportVar_gTimeFade = v;
    }

    private final static int mExportVarIdx_gPhotoNum = 14;
    private int mExportVar_gPhotoNum;

    public synchronized void set_gPhotoNum(int v) {
        setVar(mExportVarIdx_gPhotoNum, v);
        mExportVar_gPhotoNum = v;
    }

    private final static int mExportVarIdx_gEffectType = 15;
    private int mExportVar_gEffectType;

    public synchronized void set_gEffectType(int v) {
        setVar(mExportVarIdx_gEffectType, v);
        mExportVar_gEffectType = v;
    }

    private Element __SAMPLER;
    private Element __PROGRAM_FRAGMENT;
    private Element __PROGRAM_STORE;
    private Element __PROGRAM_VERTEX;
    private Element __FONT;
    private Element __ALLOCATION;
    private Element __BOOLEAN;
    private Element __I32;
    private Element __F32;
    /**
     * Element layout of the script's Photo struct, built by ScriptField_Photo.
     */
    private Element __ScriptField_Photo;
    private final static int mExportVarIdx_gLoading = 19;
    private boolean mExportVar_gLoading;

    public synchronized void set_gLoading(boolean v) {
        if (__rs_fp_BOOLEAN != null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN = new FieldPacker(1);
        }
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_gLoading, __rs_fp_BOOLEAN);
        mExportVar_gLoading = v;
    }

    private int mExportVar_frameCtr;
    private int mExportVar_frameCtrMax;
    private final static int mExportVarIdx_gXOffset = 20;
    private float mExportVar_gXOffset;

    public synchronized void set_gXOffset(float v) {
        setVar(mExportVarIdx_gXOffset, v);
        mExportVar_gXOffset = v;
    }

    /**
     * Function indices 0 to 3 follow the order in which the script exports its functions.
     */
    private final static int mExportFuncIdx_resize = 0;
    public void invoke_resize(int w, int h) {
        // 8 bytes hold two 32-bit ints, width first, then height.
        FieldPacker resize_fp = new FieldPacker(8);
        resize_fp.addI32(w);
        resize_fp.addI32(h);
        invoke(mExportFuncIdx_resize, resize_fp);
    }

    private final static int mExportFuncIdx_enableScroll = 1;
    public void invoke_enableScroll(boolean scroll) {
        // One byte for the single boolean argument.
        FieldPacker enableScroll_fp = new FieldPacker(1);
        enableScroll_fp.addBoolean(scroll);
        invoke(mExportFuncIdx_enableScroll, enableScroll_fp);
    }

    private final static int mExportFuncIdx_changeTexture = 2;
    public void invoke_changeTexture(android.renderscript.Allocation in, int width, int height, float faceX, float faceY) {
        // 20 bytes cover the allocation reference followed by two 32-bit ints and two floats, in
        // the order the script function declares them.
        FieldPacker changeTexture_fp = new FieldPacker(20);
        changeTexture_fp.addObj(in);
        changeTexture_fp.addI32(width);
        changeTexture_fp.addI32(height);
        changeTexture_fp.addF32(faceX);
        changeTexture_fp.addF32(faceY);
        invoke(mExportFuncIdx_changeTexture, changeTexture_fp);
    }

    private final static int mExportFuncIdx_releaseTexture = 3;
    public void invoke_releaseTexture() {
        // Takes no arguments, so no packer is built.
        invoke(mExportFuncIdx_releaseTexture);
    }
}
