package com.nortavel.app.ui

// Runs one fetch and returns its result.
internal suspend fun polledFetch(fetch: suspend () -> Any?): Any? = fetch()
