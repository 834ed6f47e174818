// Stands in for Acp (com.mylhyl.acp, not served): small working replacement, the permissions to ask for.
package com.mylhyl.acp

class AcpOptions private constructor(val permissions: Array<out String>) {

    class Builder {
        private var permissions: Array<out String> = emptyArray()

        fun setPermissions(vararg permissions: String): Builder {
            this.permissions = permissions
            return this
        }

        fun build(): AcpOptions {
            return AcpOptions(permissions)
        }
    }
}
