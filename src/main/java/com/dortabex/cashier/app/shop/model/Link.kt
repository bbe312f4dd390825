/*
 * Describes one menu or list entry. It shows either an int icon or an img string, a title, and an
 * optional detail. It then carries at most one of three payloads: an activity class to open, a
 * click action, or an attached object. Each constructor sets only its own subset of fields and
 * leaves the rest null. title, img, action and activity can be set only through a constructor,
 * while id, icon, detail and obj stay writable afterwards.
 */
package com.dortabex.cashier.app.shop.model

class Link<T> {
    constructor(icon:Int, title:String, activity:Class<T>){
        this.icon=icon
        this.title=title
        this.activity=activity
    }
    constructor(icon:Int, title:String, detail: String,activity:Class<T>){
        this.icon=icon
        this.title=title
        this.activity=activity
        this.detail=detail
    }
    /**
     * action may be null, so an entry can end up with no activity and no action.
     */
    constructor(icon:Int, title:String, action:(()->Unit)?){
        this.icon=icon
        this.title=title
        this.action=action
    }
    constructor(icon:Int, title:String, detail: String,action:(()->Unit)?){
        this.icon=icon
        this.title=title
        this.detail=detail
        this.action=action
    }
    constructor(icon:Int, title:String, detail: String,obj:Any?){
        this.icon=icon
        this.title=title
        this.detail=detail
        this.obj=obj
    }
    /**
     * This is the only constructor that accepts a null detail, and it sets no payload.
     */
    constructor(img:String, title:String, detail: String?){
        this.img=img
        this.title=title
        this.detail=detail
    }
    constructor(img:String, title:String, detail: String,action:(()->Unit)?){
        this.img=img
        this.title=title
        this.detail=detail
        this.action=action
    }
    constructor(img:String, title:String, detail: String,obj:Any?){
        this.img=img
        this.title=title
        this.detail=detail
        this.obj=obj
    }
    /**
     * Nothing in this class sets id; it stays 0 unless a caller assigns it.
     */
    var id=0
    var icon:Int?=null
    var img:String?=null
        private set
    var title=""
        private set
    var action:(()->Unit)?=null
        private set
    var detail: String?=null
    var activity: Class<T>?=null
        private set
    var obj:Any?=null//附加对象
    // The names other callers read obj and activity under.
    var tag: Any? get() = obj; set(value) { obj = value }
    val activityClass get() = activity
}
