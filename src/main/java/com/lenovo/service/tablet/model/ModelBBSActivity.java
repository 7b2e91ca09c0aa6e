package com.lenovo.service.tablet.model;

/**
 * 论坛活动 (the app reads none of its members)
 */
public class ModelBBSActivity {

}
