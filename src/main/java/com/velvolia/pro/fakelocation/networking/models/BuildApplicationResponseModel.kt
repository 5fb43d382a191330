/*
 * Response body with one URL, which stays null when the answer lacks it.
 */
package com.velvolia.pro.fakelocation.networking.models

class BuildApplicationResponseModel {
    var url: String? = null
}
