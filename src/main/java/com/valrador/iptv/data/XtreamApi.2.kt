/*
 * Turns failures into Arabic messages for the user, and wraps suspending work in a Result so
 * callers get either a value or an error to show.
 */
package com.valrador.iptv.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import org.json.JSONException

/**
 * تُحوّل الأعطال الشائعة إلى رسالة عربية واضحة.
 */
fun Throwable.friendly(): String = when (this) {
    is AuthException -> "اسم المستخدم أو كلمة المرور غير صحيحة، أو الاشتراك منتهي."
    is UnknownHostException -> "تعذّر الوصول إلى السيرفر. تحقق من الرابط والاتصال بالإنترنت."
    is SocketTimeoutException -> "انتهت مهلة الاتصال بالسيرفر."
    is JSONException -> "رد السيرفر غير صالح. تأكد أنه سيرفر Xtream Codes."
    else -> message ?: "حدث خطأ غير متوقع"
}

/** يُغلّف أي فشل في Result مع الحفاظ على إلغاء الـ coroutines. */
suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (c: CancellationException) {
    // Cancellation is rethrown rather than wrapped, so a cancelled coroutine still stops instead
    // of reporting a failure.
    throw c
} catch (e: Exception) {
    // Any other Exception becomes a failure; Errors are not caught.
    Result.failure(e)
}
