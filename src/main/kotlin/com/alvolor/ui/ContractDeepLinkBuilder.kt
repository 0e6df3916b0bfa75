package com.alvolor.ui

import androidx.navigation.NavDeepLinkDslBuilder

/** Deep link into the contract detail screen. */
internal val ContractDeepLinkBuilder = { builder: NavDeepLinkDslBuilder ->
    builder.uriPattern = "myproperties://contract/{contractId}"
}
