package com.zallabex.zmnmodule.bean;

/**
 * 编辑类型的业务
 */
public class BusinessStructEdit extends BusinessStruct {

}
