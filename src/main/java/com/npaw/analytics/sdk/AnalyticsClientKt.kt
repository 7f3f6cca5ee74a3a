package com.npaw.analytics.sdk
