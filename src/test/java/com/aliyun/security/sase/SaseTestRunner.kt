package com.aliyun.security.sase

import com.aliyun.security.sase.service.jni.JniBridge
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * A native library loads once per JVM: JniBridge stays in the outer class loader so that every
 * sandbox shares it.
 */
class SaseTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass(JniBridge::class.java)
            .build()
}
