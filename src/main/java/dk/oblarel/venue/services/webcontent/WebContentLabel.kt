package dk.oblarel.venue.services.webcontent

/**
 * The club's text pages; the name is the label the venue API serves each under.
 */
enum class WebContentLabel {
    Impressum, AboutApp, Terms
}
