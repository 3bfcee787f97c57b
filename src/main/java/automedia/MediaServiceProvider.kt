package automedia

/**
 * Gives the car media browser module access to the running media service.
 */
interface MediaServiceProvider {
    fun isServiceReady(): Boolean
    /**
     * Kotlin's return type requires this to return a non-null CarMediaService.
     */
    fun getCarService(): CarMediaService
}
