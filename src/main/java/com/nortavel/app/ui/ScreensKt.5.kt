package com.nortavel.app.ui
