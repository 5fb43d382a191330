/*
 * Response body of a package check; a missing success field reads as false.
 */
package com.velvolia.pro.fakelocation.networking.models

class CheckPackageResponseModel {
    var success: Boolean = false
}
