/*
 * Pairs a one-byte command code with its payload bytes and turns them into a readable Chinese
 * label for logs. describe runs two switch statements in a row: the first covers codes 0x00 to
 * 0x09 and the second covers 0x10 to 0x16. Any other code gives an empty string. Most branches use
 * ByteUtils to read a little-endian 32-bit value from all or part of the payload and append it to
 * the label.
 */
package com.zallabex.zmnmodule.bluetooth2;

import com.zallabex.zmnmodule.card.ByteUtils;

import java.util.Arrays;

public class CommandFrame {

    private byte commandCode;
    private byte[] payload;

    /**
     * The payload array is kept by reference, so changes the caller makes to it later show up in
     * describe.
     */
    public CommandFrame(byte commandCode, byte[] data) {
        this.commandCode = commandCode;
        this.payload = data;
    }

    /*
      描述指令
     */
    public String describe() {
        String text = "";
        switch (this.commandCode) {
            case (byte) 0x00:
                break;
            case (byte) 0x01:
                text = "开机时间" + ByteUtils.readInt32LE(payload);
                break;
            case (byte) 0x02:
                text = "关机时间" + ByteUtils.readInt32LE(payload);
                break;
            case (byte) 0x03:
                text = "开始巡护" + ByteUtils.readInt32LE(payload);
                break;
            case (byte) 0x04:
                text = "结束巡护" + ByteUtils.readInt32LE(payload);
                break;
            case (byte) 0x05:
                text = "蓝牙连接" + ByteUtils.readInt32LE(payload);
                break;
            case (byte) 0x06:
                text = "蓝牙断开" + ByteUtils.readInt32LE(payload);
                break;
            case (byte) 0x07:
                // Code 0x07 treats the last byte as an error code and the bytes before it as the
                // 32-bit value. For a 5-byte payload that reads bytes 0 to 3, then byte 4 cast to
                // a signed int, so 0xFF prints as -1.
                text = "异常数据" + ByteUtils.readInt32LE(Arrays.copyOfRange(payload, 0, payload.length - 1)) + "异常码" + (int) payload[payload.length - 1];
                break;
            case (byte) 0x08:
                // Code 0x08 skips the first four bytes and decodes the rest as GBK text, going
                // through a hex string on the way.
                text = "升级记录" + ByteUtils.hexToGbkString(ByteUtils.bytesToHex(Arrays.copyOfRange(payload, 4, payload.length)));
                break;
            case (byte) 0x09:
                text = "调试错误信息";
                break;
            default:
                break;
        }
        // The two switches run one after the other. Their case sets don't overlap, so at most one
        // of them assigns text.
        switch (this.commandCode) {
            case (byte) 0x10:
                // Code 0x10 drops the last five bytes before reading the value, so a 9-byte
                // payload reads bytes 0 to 3.
                text = "提取全部数据" + ByteUtils.readInt32LE(Arrays.copyOfRange(this.payload, 0, this.payload.length - 5));
                break;
            case (byte) 0x11:
                text = "提取日志" + ByteUtils.readInt32LE(payload);
                break;
            case (byte) 0x12:
                text = "配置定位模式" + ByteUtils.readInt32LE(Arrays.copyOfRange(payload, 0, payload.length - 1)) + "定位模式" + payload[payload.length - 1];
                break;
            case (byte) 0x13:
                // Code 0x13 splits an 8-byte payload into two 32-bit fields: bytes 0 to 3 (the
                // range ends at length minus 4) and bytes 4 to 7.
                text = "蓝牙校时" + ByteUtils.readInt32LE(Arrays.copyOfRange(payload, 0, payload.length - 4)) + "校时时间戳" + ByteUtils.readInt32LE(Arrays.copyOfRange(payload, 4, payload.length));
                break;
            case (byte) 0x14:
                text = "远程冷启动" + ByteUtils.readInt32LE(payload);
                break;
            case (byte) 0x15:
                text = "ota使能" + ByteUtils.readInt32LE(Arrays.copyOfRange(payload, 0, payload.length - 1)) + "状态码" + payload[payload.length - 1];
                break;
            case (byte) 0x16:
                text = "删除数据" + ByteUtils.readInt32LE(payload);
                break;
            default:
                break;
        }

        return text;
    }
}
