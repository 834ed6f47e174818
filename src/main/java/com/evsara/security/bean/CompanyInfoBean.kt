package com.evsara.security.bean

//公司信息 ：  门卫名称、门卫电话  公司名称  公司地址

data class CompanyInfoBean (var id:String,
							var name:String,//门卫名称
							var tel:String,//门卫电话
							var companyName:String,//公司名称
							var address:String //公司地址
)
