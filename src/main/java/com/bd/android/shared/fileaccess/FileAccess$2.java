package com.bd.android.shared.fileaccess;

import android.net.Uri;

import java.util.concurrent.Callable;

/**
 * Calls exists(uri) on fileAccess. Both fields must be set before call(), and exceptions from
 * exists propagate.
 */
class FileAccess$2
  implements Callable<Boolean>
{
  Uri uri;
  FileAccess fileAccess;
  
  @Override
  public Boolean call()
    throws Exception
  {
    return Boolean.valueOf(fileAccess.exists(uri));
  }
}
