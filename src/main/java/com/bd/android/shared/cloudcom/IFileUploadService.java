package com.bd.android.shared.cloudcom;

import h.c0;
import h.e0;

import k.d_2;
import k.z.a;
import k.z.l_2;
import k.z.u;

/**
 * uploadFile takes the full target fileUrl and the body. Each returned call can be cloned for
 * another attempt.
 */
public interface IFileUploadService {
    @l_2
    d_2<e0> uploadFile(@u String fileUrl, @a c0 fileBody);
}
