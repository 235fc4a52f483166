package one.upswing.sdk

data class YesBankErrorResponse(val errorMsg: String, val statusCode: String)
