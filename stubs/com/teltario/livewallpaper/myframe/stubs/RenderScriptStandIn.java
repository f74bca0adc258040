/*
 * Stand-in for the RenderScript runtime, a renderer that is not rebuilt here. It is a Robolectric
 * shadow of android.renderscript.RenderScript that answers the native calls the wallpaper reaches:
 * every create call gets a live non-zero id (one per element or type description, as the runtime
 * keeps them), and what the script is sent (each global set, each invoke with its packed
 * arguments, the bound root script) is kept so that a run can tell what the renderer received. Nothing is drawn. It answers as the 32-bit runtime the script was built for,
 * and its nested ScriptCStandIn lets ScriptC load the empty placeholder res/raw/myframe.bc.
 */
package com.teltario.livewallpaper.myframe.stubs;

import android.graphics.Bitmap;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@Implements(RenderScript.class)
public class RenderScriptStandIn {

    /** One thing the script was sent: a global set (value Integer, Long, Float or packed bytes) or an invoke. */
    public static final class Sent {
        public final boolean invoke;
        public final int slot;
        public final Object value;

        Sent(boolean invoke, int slot, Object value) {
            this.invoke = invoke;
            this.slot = slot;
            this.value = value;
        }

        /** Packed arguments or value, little-endian as FieldPacker wrote them. */
        public ByteBuffer packed() {
            return ByteBuffer.wrap((byte[]) value).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    private static final AtomicLong sNextId = new AtomicLong(1);
    /** Like the runtime, one id for each element or type description. */
    private static final Map<String, Long> sDescribed = new ConcurrentHashMap<>();
    public static final List<Sent> sSent = new CopyOnWriteArrayList<>();
    public static final Set<Long> sLiveContexts = ConcurrentHashMap.newKeySet();
    public static volatile long sRootScript;

    /** Forgets what earlier runs sent; a new run starts with it. */
    public static void reset() {
        sSent.clear();
        sLiveContexts.clear();
        sRootScript = 0;
    }

    /** What was sent to one global slot or function slot, in order. */
    public static List<Sent> sent(boolean invoke, int slot) {
        List<Sent> result = new ArrayList<>();
        for (Sent s : sSent) {
            if (s.invoke == invoke && s.slot == slot) {
                result.add(s);
            }
        }
        return result;
    }

    private static long newId() {
        return sNextId.getAndIncrement();
    }

    private static long describedId(Object... description) {
        return sDescribed.computeIfAbsent(Arrays.deepToString(description), d -> newId());
    }

    @Implementation
    protected static int rsnSystemGetPointerSize() {
        return 4;
    }

    @Implementation
    protected long rsnContextCreateGL(long dev, int ver, int sdkVer, int colorMin, int colorPref,
            int alphaMin, int alphaPref, int depthMin, int depthPref, int stencilMin,
            int stencilPref, int samplesMin, int samplesPref, float samplesQ, int dpi) {
        long id = newId();
        sLiveContexts.add(id);
        return id;
    }

    @Implementation
    protected void rsnContextDestroy(long con) {
        sLiveContexts.remove(con);
    }

    /** No messages come from the script: the message thread waits here until the context ends. */
    @Implementation
    protected int nContextPeekMessage(long con, int[] data) {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            // helpDestroy interrupts the thread once it has stopped it
        }
        return 0;
    }

    @Implementation
    protected void rsnContextBindRootScript(long con, long script) {
        sRootScript = script;
    }

    @Implementation
    protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
        return describedId(con, type, kind, norm, vecSize);
    }

    @Implementation
    protected long rsnElementCreate2(long con, long[] elements, String[] names, int[] arraySizes) {
        return describedId(con, elements, names, arraySizes);
    }

    @Implementation
    protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips,
            boolean faces, int yuv) {
        return describedId(con, eid, x, y, z, mips, faces, yuv);
    }

    @Implementation
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        return newId();
    }

    @Implementation
    protected long rsnAllocationCreateFromBitmap(long con, long type, int mip, Bitmap bmp, int usage) {
        return newId();
    }

    @Implementation
    protected long rsnScriptCCreate(long con, String resName, String cacheDir, byte[] script, int length) {
        return newId();
    }

    @Implementation
    protected long rsnSamplerCreate(long con, int magFilter, int minFilter, int wrapS, int wrapT,
            int wrapR, float aniso) {
        return newId();
    }

    @Implementation
    protected long rsnProgramStoreCreate(long con, boolean r, boolean g, boolean b, boolean a,
            boolean depthMask, boolean dither, int srcMode, int dstMode, int depthFunc) {
        return newId();
    }

    @Implementation
    protected long rsnProgramFragmentCreate(long con, String shader, String[] texNames, long[] params) {
        return newId();
    }

    @Implementation
    protected long rsnProgramVertexCreate(long con, String shader, String[] texNames, long[] params) {
        return newId();
    }

    @Implementation
    protected long rsnFontCreateFromFile(long con, String fileName, float size, int dpi) {
        return newId();
    }

    @Implementation
    protected void rsnScriptSetVarI(long con, long id, int slot, int val) {
        sSent.add(new Sent(false, slot, val));
    }

    @Implementation
    protected void rsnScriptSetVarF(long con, long id, int slot, float val) {
        sSent.add(new Sent(false, slot, val));
    }

    @Implementation
    protected void rsnScriptSetVarObj(long con, long id, int slot, long val) {
        sSent.add(new Sent(false, slot, val));
    }

    @Implementation
    protected void rsnScriptSetVarV(long con, long id, int slot, byte[] val) {
        sSent.add(new Sent(false, slot, val.clone()));
    }

    @Implementation
    protected void rsnScriptInvoke(long con, long id, int slot) {
        sSent.add(new Sent(true, slot, new byte[0]));
    }

    @Implementation
    protected void rsnScriptInvokeV(long con, long id, int slot, byte[] params) {
        sSent.add(new Sent(true, slot, params.clone()));
    }

    /** Lets ScriptC load the placeholder program, as the API levels that ran ScriptC did. */
    @Implements(ScriptC.class)
    public static class ScriptCStandIn {
        @Implementation
        protected static void throwExceptionIfScriptCUnsupported() {
        }
    }
}
