/*
 * Checks a native library file against a fixed size and SHA-256 digest, but only when the process
 * and the file are both 64-bit ELF. verifyIf64Bit returns false when the check does not apply and
 * true when the file matches. In every other case it throws IllegalStateException with one fixed
 * message. It reads the first 20 header bytes to get the file's ELF class and machine, and asks
 * the platform whether the process is 64-bit.
 */
package com.zalmemex.engine;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

final class SDKArm64Verification {
    private static final String GUARD = "SDK_FILE_GUARD_FAILED";
    private static final long SDK_BYTES = 2503972L;
    private static final String SDK_SHA256 = "86fe98ce3dbfb55cad580cbf5d987452c7a2abca54a470347d24a4135f6e3fcb";
    private SDKArm64Verification() {}
    static boolean verifyIf64Bit(File sdk) {
        // Every exception inside the try, including the guard's own, is caught and replaced by a
        // new guard exception, so callers always see one message.
        try {
            byte[] header = header(sdk); int process = processBits(), elf = elfBits(header);
            // A 32-bit process with a 64-bit file fails. Any other 32-bit case returns false. An
            // unknown process width (0) with a file that is not 64-bit also returns false.
            if(process==32){ if(elf==64) throw guard(); return false; }
            if(process==0&&elf!=64) return false;
            if(elf!=64||!isArm64LittleEndian(header)||!supportsArm64()) throw guard();
            if(!sdk.isFile()||sdk.length()!=SDK_BYTES) throw guard();
            MessageDigest digest=MessageDigest.getInstance("SHA-256"); FileInputStream input=new FileInputStream(sdk);
            try{ byte[] data=new byte[65536]; int n; while((n=input.read(data))!=-1) digest.update(data,0,n); }
            finally{ input.close(); }
            // Character.forDigit with radix 16 gives lowercase digits, so the constant must be
            // lowercase hex.
            StringBuilder actual=new StringBuilder(64); for(byte b:digest.digest()){ actual.append(Character.forDigit((b&255)>>>4,16)); actual.append(Character.forDigit(b&15,16)); }
            if(!SDK_SHA256.contentEquals(actual)) throw guard();
            return true;
        } catch(Exception ignored){ throw guard(); }
    }
    private static int processBits(){
        // API 23 and later answer through Process.is64Bit. Older releases try VMRuntime by
        // reflection, and 0 means the width could not be found.
        if(Build.VERSION.SDK_INT>=23) return android.os.Process.is64Bit()?64:32;
        try{ Class<?> runtime=Class.forName("dalvik.system.VMRuntime");
            Method get=runtime.getDeclaredMethod("getRuntime"); Method is64=runtime.getDeclaredMethod("is64Bit");
            Object value=is64.invoke(get.invoke(null)); if(value instanceof Boolean) return((Boolean)value)?64:32; }
        catch(Exception ignored){}
        return 0;
    }
    private static byte[] header(File sdk) throws IOException{
        if(sdk==null||!sdk.isFile()) throw guard(); FileInputStream input=new FileInputStream(sdk);
        // read may return fewer bytes than asked for, so the loop continues until all 20 bytes are
        // filled. A file shorter than that fails the guard.
        try{ byte[] header=new byte[20]; int total=0; while(total<header.length){ int n=input.read(header,total,header.length-total); if(n<=0) throw guard(); total+=n; } return header; }
        finally{ input.close(); }
    }
    /**
     * The four ELF magic bytes must match. Identification byte 4 then gives the class: 2 maps to
     * 64, 1 maps to 32 and anything else maps to 0.
     */
    private static int elfBits(byte[] h){ return h.length>=20&&h[0]==127&&h[1]=='E'&&h[2]=='L'&&h[3]=='F'?(h[4]==2?64:h[4]==1?32:0):0; }
    /**
     * Identification bytes 5 and 6 must both be 1. The ELF machine field, at offsets 18 and 19 and
     * read little-endian, must equal 183.
     */
    private static boolean isArm64LittleEndian(byte[] h){ return h[5]==1&&h[6]==1&&(h[18]&255)==183&&h[19]==0; }
    private static boolean supportsArm64(){ if(Build.SUPPORTED_64_BIT_ABIS!=null) for(String abi:Build.SUPPORTED_64_BIT_ABIS) if("arm64-v8a".equals(abi)) return true; return false; }
    private static IllegalStateException guard(){ return new IllegalStateException(GUARD); }
}
