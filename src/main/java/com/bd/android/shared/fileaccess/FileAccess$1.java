package com.bd.android.shared.fileaccess;

import com.bd.android.shared.asyncs.IFutureListener;

/**
 * Success needs code 0 and a true result; anything else calls onFailure. With code 0, result must
 * be non-null or unboxing throws.
 */
class FileAccess$1
  implements IFutureListener<Boolean>
{
  FileAccess fileAccess;
  
  @Override
  public void onResult(Boolean result, int code)
  {
    if ((code == 0) && (result.booleanValue())) {
      fileAccess.callback.onSuccess();
    } else {
      fileAccess.callback.onFailure();
    }
  }
}
