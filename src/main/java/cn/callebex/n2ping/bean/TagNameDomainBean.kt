/*
 * Pairs one tag name with one domain name; both are required.
 */
package cn.callebex.n2ping.bean

data class TagNameDomainBean (var tag_name:String,var domain_name: String)
