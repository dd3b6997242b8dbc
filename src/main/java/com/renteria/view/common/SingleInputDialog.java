package com.renteria.view.common;

/**
 * 单条件输入
 */
public class SingleInputDialog {
}
