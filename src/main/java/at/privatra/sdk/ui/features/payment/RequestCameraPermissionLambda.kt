package at.privatra.sdk.ui.features.payment

/** requests the camera permission and navigates to the scanner once granted **/
internal class RequestCameraPermissionLambda(
    private val model: BCUiPaymentViewModel
) : (()->Unit) {
    override fun invoke() {
        // Throws when the camera provider is null. On grant the scan navigation request is raised.
        // Any error goes to a handler that does nothing, so no navigation happens.
        model.providers.cameraProvider
            ?.requestCameraPermission(ScanNavigationLambda(model), ErrorIgnoringLambda)
            ?: throw Exception("Camera provider not set!")
    }
}
