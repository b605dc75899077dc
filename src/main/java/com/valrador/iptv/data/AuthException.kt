package com.valrador.iptv.data

import java.io.IOException

/** Authentication was rejected. */
class AuthException : IOException("auth")
