/*
 * Storage contract for text rows keyed by integer id.
 */
package com.lenovo.lsf.push.ui;

import java.util.Map;

public interface SysMsgDao {

    int insertContent(String content);

    int deleteById(int id);

    Map queryAll();
}
