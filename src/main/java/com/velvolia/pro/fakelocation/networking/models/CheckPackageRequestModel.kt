/*
 * Request body naming one package to check; null unless given.
 */
package com.velvolia.pro.fakelocation.networking.models

class CheckPackageRequestModel(var packageName: String? = null)
