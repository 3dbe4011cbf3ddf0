/*
 * Holds a character's UUID and name and looks one up in the list HeadlessAutomation loads.
 */
package zenriria.arichat.auto.data

import zenriria.arichat.auto.HeadlessAutomation

class ArichatCharacter(UUID: String, name: String) {
    val UUID: String? = UUID
    val name: String? = name

    companion object {
        fun byUUID(meta: String ?): ArichatCharacter? {
            // Returns the first match on UUID or name, in list order, or null if none matches.
            return HeadlessAutomation.characters.stream().filter { character -> character.UUID == meta || character.name == meta }.findFirst().orElse(null)
        }
    }
}
