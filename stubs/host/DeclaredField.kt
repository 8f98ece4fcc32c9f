// Host-only replacement of corda-core's DeclaredField, ahead of corda-core on the test classpath: Java 12+ hides
// Field.modifiers from Class.getDeclaredField, and corda-node's DataSourceFactory reads it, so this one looks the
// field up among all declared fields (Class.getDeclaredFields0). Never in the CorDapp.
package net.corda.core.internal

import java.lang.reflect.Field

class DeclaredField<T>(clazz: Class<*>, val name: String, private val receiver: Any?) {
    private val javaField = generateSequence<Class<*>>(clazz) { it.superclass }
            .flatMap { declaredFields(it) }
            .firstOrNull { it.name == name }?.apply { isAccessible = true } ?: throw NoSuchFieldException(name)

    @Suppress("UNCHECKED_CAST")
    var value: T
        get() = javaField.get(receiver) as T
        set(value) = javaField.set(receiver, value)

    @Suppress("UNCHECKED_CAST")
    private fun declaredFields(type: Class<*>) = (Class::class.java
            .getDeclaredMethod("getDeclaredFields0", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(type, false) as Array<Field>).asSequence()
}
