package com.zallabex.zmnmodule.drawcontrol;

public class DrawToolController {
}
