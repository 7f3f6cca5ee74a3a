package com.npaw.analytics.sdk.communication
