package com.zallabex.zmnmodule.bluetooth2;

import static org.junit.Assert.assertEquals;

import com.zallabex.zmnmodule.card.ByteUtils;

import org.junit.Test;

/** The card's log entries: a little-endian time, and for an error entry its code in the last byte. */
public class CommandFrameTest {

    @Test
    public void logEntriesReadTheirTimeAndCode() {
        byte[] time = ByteUtils.intToBytes(1700000000);
        assertEquals("开机时间1700000000", new CommandFrame((byte) 0x01, time).describe());
        byte[] error = ByteUtils.concatBytes(time, new byte[]{7});
        assertEquals("异常数据1700000000异常码7", new CommandFrame((byte) 0x07, error).describe());
        assertEquals("", new CommandFrame((byte) 0x00, time).describe());
    }
}
