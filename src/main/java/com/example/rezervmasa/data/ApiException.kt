package com.example.rezervmasa.data

/** A failed server answer: the server's message and the HTTP status code. */
class ApiException(message: String, val code: Int) : Exception(message)
