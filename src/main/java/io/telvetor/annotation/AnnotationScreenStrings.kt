package io.telvetor.annotation

/**
 * Localisable UI strings for the annotation screen.
 *
 * All fields have English defaults. Pass a non-default [AnnotationScreenStrings]
 * to replace any subset of strings for localization. Destructure or use
 * `.copy()` to override individual entries:
 *
 * ```
 * val strings = AnnotationScreenStrings().copy(
 *     editCommentTitle = "Kommentar bearbeiten",
 *     save = "Speichern",
 *     cancel = "Abbrechen",
 *     addLabel = "Kommentar hinzufügen",
 * )
 * ```
 */
data class AnnotationScreenStrings(
    val editCommentTitle: String = "Edit comment",
    val commentPlaceholder: String = "Comment",
    val save: String = "Save",
    val cancel: String = "Cancel",
    val arrowCommentTitle: String = "Arrow comment",
    val addCommentPlaceholder: String = "Add a comment (optional)",
    val add: String = "Add",
    val skip: String = "Skip",
    val dontAskAgain: String = "Don't ask again",
    val addTextTitle: String = "Add text",
    val enterTextPlaceholder: String = "Enter text",
    val typeArrow: String = "Arrow",
    val typeRectangle: String = "Rectangle",
    val typeBlur: String = "Blur",
    val typeText: String = "Text",
    val addLabel: String = "Add label",
    val edit: String = "Edit",
    /** [count] is the number of annotations. */
    val annotationListTitle: (Int) -> String = { count -> "Annotations ($count)" },
    val hintTitle: String = "Draw an arrow",
    val hintSubtitle: String = "Drag across the screenshot to point at the problem",
    val hintDismiss: String = "Tap anywhere to start",
    val done: String = "Done",
)
