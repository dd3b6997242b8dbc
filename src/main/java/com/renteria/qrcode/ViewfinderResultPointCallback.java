/*
 * Relays every candidate point the ZXing decoder reports while searching an image to the scan view
 * given at construction, which receives it through addPossibleResultPoint.
 */
package com.renteria.qrcode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.renteria.view.qrcode.ErcodeScanView;

/**
 * 将解码过程中发现的可能结果点转发给扫描视图显示。
 */
public final class ViewfinderResultPointCallback implements ResultPointCallback {

  private final ErcodeScanView viewfinderView;

  public ViewfinderResultPointCallback(ErcodeScanView viewfinderView) {
    this.viewfinderView = viewfinderView;
  }

  public void foundPossibleResultPoint(ResultPoint point) {
    viewfinderView.addPossibleResultPoint(point);
  }

}
