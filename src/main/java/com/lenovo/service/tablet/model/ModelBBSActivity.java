package com.lenovo.service.tablet.model;

/**
 * 论坛活动 (no member is read yet)
 */
public class ModelBBSActivity {

}
