/*
 * Maps a short label key to user-facing text in one of two languages. The language is chosen at
 * call time from the shared static ConstantsClass.language setting, and the single static method
 * translate reads that setting on every call. Because nothing is cached here, a change to the
 * setting affects the very next lookup without any reset step. Within the chosen branch the key is
 * compared case-insensitively against a fixed chain of literals, and the first match is returned.
 * A key that matches nothing yields an empty string. Several returned texts carry format
 * specifiers that the caller fills in afterwards, so the key decides both the wording and the
 * arguments a later String.format call needs.
 */
package com.normefen.ais.aismotp;

/**
 * Declared abstract and holding only a static method, so it is never instantiated. Callers reach
 * it as LanguageClass.translate(key), and no object state is involved, so concurrent calls share
 * nothing but the static language setting they read.
 */
public abstract class LanguageClass {
    /**
     * Returns the text for labelname by a linear if/else-if scan, so a lookup costs one
     * equalsIgnoreCase per key tested before the match. For example "failedtogetdevid", the last
     * key in each chain, is compared against every other key first. A null labelname throws
     * NullPointerException at the first comparison of whichever branch runs. An unknown key falls
     * through the selected chain to the final empty-string return.
     */
    public static String translate(String labelname)
    {
        // Only the value "ar", in any letter case such as "AR" or "Ar", selects the Arabic texts.
        // Every other value, including an empty string, "en" or any other language code, takes the
        // English branch below. The setting is dereferenced directly, so it must be non-null
        // before translate is first called, or a NullPointerException is thrown here.
        if (ConstantsClass.language.equalsIgnoreCase("ar")) {
                // Keys are matched with equalsIgnoreCase, so "DevId" and "devid" find the same
                // entry, but spelling must otherwise match character for character. The English
                // branch tests the same set of keys, so any key found here also resolves when the
                // other language is active.
                if (labelname.equalsIgnoreCase("devid")) {
                    return "رقم تعريف الجهاز";
                }
                else if (labelname.equalsIgnoreCase("ok")) {
                    // "ok" and "yes" are distinct keys with distinct texts in each language, so a
                    // caller picks the key by the kind of button rather than by meaning.
                    return "موافقة";
                }
                else if (labelname.equalsIgnoreCase("cancel")) {
                    return "الغاء";
                }
                else if (labelname.equalsIgnoreCase("copy")) {
                    return "نـسـخ";
                }
                else if (labelname.equalsIgnoreCase("send")) {
                    return "ارسال";
                }
                else if (labelname.equalsIgnoreCase("yes")) {
                    return  "موافق";
                }
                else if (labelname.equalsIgnoreCase("no")) {
                    return "غير موافق";
                }
                else if (labelname.equalsIgnoreCase("password")) {
                    // equalsIgnoreCase compares whole strings, so testing "password" here does not
                    // capture "newpassword", "currentpassword" or "confirmnewpassword" further
                    // down. Those keys are reached in their own places, and moving "password"
                    // earlier or later would not change which text any of them returns.
                    return "كلمة السر";
                }
                else if (labelname.equalsIgnoreCase("devidcopied")) {
                    // Like most confirmation texts in this chain, this one holds no format
                    // specifier, so it can be shown exactly as returned. The same is true of its
                    // English counterpart.
                    return "تم نسخ رقم تعريف الجهاز الى الحافظة.";
                }
                else if (labelname.equalsIgnoreCase("serialnumcopied")) {
                    return "تم نسخ الرقم المسلسل الي الحافظة.";
                }
                else if (labelname.equalsIgnoreCase("dbopenerror")) {
                    return "خطأ اثناء قراءة قاعدة البيانات";
                }
                else if (labelname.equalsIgnoreCase("newversionmsg")) {
                    return "تتوافر الان نسخة جديدة من البرنامج فى المتجر. هل ترغب فى التحديث الان؟";
                }
                else if (labelname.equalsIgnoreCase("newversion")) {
                    return "نسخة جديدة";
                }
                else if (labelname.equalsIgnoreCase("newpasswordforprofile")) {
                    return "برجاء ادخال كلمة سر جديدة للتعريف الجديد.";
                }
                else if (labelname.equalsIgnoreCase("otptoken")) {
                    return "كلمة السر المتغيرة";
                }
                else if (labelname.equalsIgnoreCase("tokenwillbelocked")) {
                    // Carries one %s, placed inside escaped double quotes, for the profile name.
                    // The English text for this key keeps the same single %s, so one String.format
                    // call with a single argument works whichever language is active. Returning
                    // the raw pattern leaves substitution to the caller.
                    return "سيتم ابطال الاداة \"%s\" .";
                }
                else if (labelname.equalsIgnoreCase("tokenwillbedeleted")) {
                    // Unlike "tokenwillbelocked" just above, this key has no specifier in either
                    // language, so it is shown as returned. Passing it through String.format with
                    // arguments would simply leave those arguments unused.
                    return "سيتم اعادة تفعيل اداة كلمة السر المتغيرة. هل انت متأكد؟";
                }
                else if (labelname.equalsIgnoreCase("trialnum")) {
                    // Holds a %s followed by two %d specifiers, in the same order as the English
                    // text. A caller therefore formats it with the profile name first and then two
                    // integers. Putting the String argument in a %d position makes String.format
                    // throw IllegalFormatConversionException.
                    return "كلمة السر للـ \"%s\". المحاولة رقم %d1 من %d2.";
                }
                else if (labelname.equalsIgnoreCase("failedtogetotpdata")) {
                    return "لا يمكن الحصول على بيانات اداة كلمة السر المتغيرة.";
                }
                else if (labelname.equalsIgnoreCase("profiledeletedsuccess")) {
                    // As in "tokenwillbelocked", the %s sits inside escaped double quotes, so the
                    // substituted profile name appears quoted in the message. The English text for
                    // this key quotes it the same way.
                    return "تم محو بيانات اداة كلمة السر المتغيرة \"%s\" بنجاح.";
                }
                else if (labelname.equalsIgnoreCase("invalidpassword")) {
                    return "كلمة السر غير صحيحة.";
                }
                else if (labelname.equalsIgnoreCase("otpcopiedtoclipboard")) {
                    return "تم نسخ قيمة كلمة السر الى الحافظة.";
                }
                else if (labelname.equalsIgnoreCase("emptyreturl")) {
                    return "لا يمكن اعادة كلمة السر المتغيرة الى التطبيق لعدم وجود عنوان الاعادة.";
                }
                else if (labelname.equalsIgnoreCase("notsafe")) {
                    return "تشغيل البرنامج على هذا الجهاز غير موصى بة. التشغيل سيكون على مسئولية المستخدم الشخصية.";
                }
                else if (labelname.equalsIgnoreCase("availabletokens")) {
                    return "الرمــوز المتاحــة";
                }
                else if (labelname.equalsIgnoreCase("tokenid")) {
                    return "رمز تعريف الجهاز";
                }
                else if (labelname.equalsIgnoreCase("about")) {
                    return "حول البرنامج";
                }
                else if (labelname.equalsIgnoreCase("manualprof")) {
                    return "اضافة تعريف يدوى";
                }
                else if (labelname.equalsIgnoreCase("onlineprof")) {
                    return "اضافة تعريف الــى";
                }
                else if (labelname.equalsIgnoreCase("impgoogleprof")) {
                    // The import and export keys keep the storage service names in Latin script
                    // inside the Arabic texts, so only the surrounding words change with the
                    // language.
                    return "اضافة تعريف من Google Drive";
                }
                else if (labelname.equalsIgnoreCase("impdropboxprof")) {
                    return "اضافة تعريف من Drop Box";
                }
                else if (labelname.equalsIgnoreCase("otpprofile")) {
                    return "تعريف كلمة سر متغيرة" ;
                }
                else if (labelname.equalsIgnoreCase("pleasewait")) {
                    return "برجاء الانتظار ....";
                }
                else if (labelname.equalsIgnoreCase("getremotefiles")) {
                    return "استحضار قائمة الملفات";
                }
                else if (labelname.equalsIgnoreCase("filegetfail")) {
                    // Error texts of this shape end with a %s for the error detail: here for
                    // listing files, and below for download, read, update and upload failures. If
                    // a caller displays the pattern without formatting it, the literal "%s" is
                    // shown to the user.
                    return "لا يمكن استحضار قائمة الملفات. الخظأ: %s.";
                }
                else if (labelname.equalsIgnoreCase("downloadremotefile")) {
                    return "تحميل الملف المختار";
                }
                else if (labelname.equalsIgnoreCase("filedownloadfail")) {
                    return "لا يمكن تحميل الملف. الخظأ: %s.";
                }
                else if (labelname.equalsIgnoreCase("pleasefillencpwd")) {
                    // One prompt text covers three separate inputs and carries no specifier. The
                    // fields themselves are labelled by other keys, such as "newprofilename" and
                    // "newpassword".
                    return "برجاء ملء كلمة سر الملف واسم التعريف الجديد وكلمة السر الجديدة";
                }
                else if (labelname.equalsIgnoreCase("newprofilename")) {
                    return "اسم التعريف الجديد";
                }
                else if (labelname.equalsIgnoreCase("fillfieldsfirst")) {
                    return "برجاء ملء كل البيانات المطلوبة.";
                }
                else if (labelname.equalsIgnoreCase("filereadfail")) {
                    return "لا يمكن قراءة الملف. الخظأ: %s.";
                }
                else if (labelname.equalsIgnoreCase("invalidfiledata")) {
                    return "بيانات الملف غير صحيحة.";
                }
                else if (labelname.equalsIgnoreCase("failedtosaveprofile")) {
                    return "لا يمكن حفظ بيانات التعريف الجديد.";
                }
                else if (labelname.equalsIgnoreCase("profilecreated")) {
                    return "تم حفظ بيانات التعريف الجديد.";
                }
                else if (labelname.equalsIgnoreCase("availablefiles")) {
                    return "الملفات الموجودة";
                }
                else if (labelname.equalsIgnoreCase("changeprofilename")) {
                    return "تغيير اسم التعريف";
                }
                else if (labelname.equalsIgnoreCase("changepassword")) {
                    return "تغيير كلمة الســـر";
                }
                else if (labelname.equalsIgnoreCase("tokeninfo")) {
                    return "بيـانــات الاداة";
                }
                else if (labelname.equalsIgnoreCase("exportgoogle")) {
                    return "تصدير الى Google Drive";
                }
                else if (labelname.equalsIgnoreCase("exportdropbox")) {
                    return "تصدير الى Drop Box";
                }
                else if (labelname.equalsIgnoreCase("exportnfc")) {
                    return "تصدير الى NFC";
                }
                else if (labelname.equalsIgnoreCase("pleasefillthefollowing")) {
                    return "برجاء ملء البيانات التالية:";
                }
                else if (labelname.equalsIgnoreCase("newpassword")) {
                    return "كلمة السـر الجديدة";
                }
                else if (labelname.equalsIgnoreCase("confirmnewpassword")) {
                    return "تأكيد كلمة السر الجديدة";
                }
                else if (labelname.equalsIgnoreCase("currentpassword")) {
                    return "كلمة السر الحالية";
                }
                else if (labelname.equalsIgnoreCase("newpasswordmismatch")) {
                    // Fixed message with no specifier in either language. The comparison of the
                    // two entered values happens in the caller; this method only supplies the
                    // wording.
                    return "خانات كلمة السر الجديدة مختلفة عن احدها الاخر.";
                }
                else if (labelname.equalsIgnoreCase("errorupdate")) {
                    return "لا يمكن تحديث البيانات. الخظأ: %s.";
                }
                else if (labelname.equalsIgnoreCase("passwordchangesuccess")) {
                    return "تم تغيير كلمة السر بنجاح.";
                }
                else if (labelname.equalsIgnoreCase("profilechangesuccess")) {
                    return "تم تغيير اسم التعريف بنجاح.";
                }
                else if (labelname.equalsIgnoreCase("pleasefillepwd")) {
                    return "برجاء ملء كلمة سر الملف:";
                }
                else if (labelname.equalsIgnoreCase("uploadtogoogle")) {
                    return "تصدير الملف الى Google Drive";
                }
                else if (labelname.equalsIgnoreCase("uploadtodropbox")) {
                    return "تصدير الملف الى Drop Box";
                }
                else if (labelname.equalsIgnoreCase("fileulpoadsuccess")) {
                    return "تم تصدير الملف بنجاح.";
                }
                else if (labelname.equalsIgnoreCase("fileuploadfail")) {
                    // Same trailing-%s pattern as the other file error texts. The English text for
                    // this key likewise takes one detail argument.
                    return "لا يمكن تصدير الملف. الخطأ: %s.";
                }
                else if (labelname.equalsIgnoreCase("failedtoreadqr")) {
                    return "لا يمكن قراءة الكود.";
                }
                else if (labelname.equalsIgnoreCase("failedtodecryptdata")) {
                    return "لا يمكن فك تشفير البيانات.";
                }
                else if (labelname.equalsIgnoreCase("invaliddata")) {
                    return "تم استقبال بيانات خاطئة.";
                }
                else if (labelname.equalsIgnoreCase("transwillbesigned")) {
                    // The escaped newline puts the substituted transaction details on a line of
                    // their own below the fixed sentence. The English text for this key has the
                    // same layout, so callers pass a single argument either way.
                    return "سوف يتم التوقيع والموافقة على البيانات التالية: \n%s";
                }
                else if (labelname.equalsIgnoreCase("pleaseselectocra")) {
                    return "برجاء اختيار تحدى/رد او توقيع اولا.";
                }
                else if (labelname.equalsIgnoreCase("pleasefillchallenge")) {
                    return "برجاء ملء خانة التحدى اولا.";
                }
                else if (labelname.equalsIgnoreCase("informationread")) {
                    return "تم قراءة البيانات بنجاح.";
                }
                else if (labelname.equalsIgnoreCase("failedtogetencryptionpassword")) {
                    return "لا يمكن الحصول على كلمة سر التشفير.";
                }
                else if (labelname.equalsIgnoreCase("invalidactivationmethod")) {
                    return "طريقة تفعيل غير صحيحة للبيانات المستقبلة.";
                }
                else if (labelname.equalsIgnoreCase("cannotinstalltokenondevice")) {
                    return "لا يمكن تفعيل اداة كلمة السر المتغيرة على هذا الجهاز.";
                }
                else if (labelname.equalsIgnoreCase("creatingprofile")) {
                    return "انشاء التعريف";
                }
                else if (labelname.equalsIgnoreCase("errorincommunication")) {
                    // Unlike most error patterns here, this one has no full stop after %s, so any
                    // closing punctuation comes from the substituted detail. The English text for
                    // this key is built the same way.
                    return "خطأ فى الاتصال. %s";
                }
                else if (labelname.equalsIgnoreCase("failedtogetserverresponse")) {
                    return "لا يمكن الحصول على رد الخادم.";
                }
                else if (labelname.equalsIgnoreCase("serverretmsg")) {
                    // Wraps the message received from the server in a single %s. The caller
                    // supplies that text when formatting.
                    return "قام الخادم بارسال الاتى: %s.";
                }
                else if (labelname.equalsIgnoreCase("createconfirm")) {
                    return "سوف يتم انشاء تعريف جديد. هل ترغب فى البدء؟";
                }
                else if (labelname.equalsIgnoreCase("emptypassword")) {
                    // "emptypassword", "weakpassword" and "sameoldnewpassword" are separate keys,
                    // each with its own fixed text. The checks that pick among them are outside
                    // this method.
                    return "لا يمكن استخدام كلمة سر فارغة.";
                }
                else if (labelname.equalsIgnoreCase("weakpassword")) {
                    return "لا يمكن استخدام كلمة سر ضعيفة.";
                }
                else if (labelname.equalsIgnoreCase("sendingtoserver")) {
                    return "ارسال البيانات الى الخادم";
                }
                else if (labelname.equalsIgnoreCase("datasent")) {
                    return "تم ارسال البيانات الى الخادم";
                }
                else if (labelname.equalsIgnoreCase("nonetwork")) {
                    return "لا يوجد رابط للانترنت";
                }
                else if (labelname.equalsIgnoreCase("callingdriveapi")) {
                    return "التواصل مع جوجل درايف";
                }
                else if (labelname.equalsIgnoreCase("noresultsgoogledrive")) {
                    return "لا توجد نتائج من جوجل درايف";
                }
                else if (labelname.equalsIgnoreCase("requestcanceled")) {
                    return "تم الغاء الطلب";
                }
                else if (labelname.equalsIgnoreCase("requiregoogleplay")) {
                    return "هذا التطبيق يستخدم خدمات Google Play .برجاء تثبيت هذه الخدمات اولا.";
                }
                else if (labelname.equalsIgnoreCase("failedtocreatetempfile")) {
                    // Another pattern with a trailing %s for the failure detail, here for creating
                    // a temporary file. The English text for this key also ends in %s with no full
                    // stop.
                    return "لا يمكن انشاء الملف المؤقت. %s";
                }
                else if (labelname.equalsIgnoreCase("ttsfailed")) {
                    return "لا يمكن الحصول على مكتبة القراءة";
                }
                else if (labelname.equalsIgnoreCase("tryagain")) {
                    return "برجاء المحاولة مرة اخرى";
                }
                else if (labelname.equalsIgnoreCase("sameoldnewpassword")) {
                    return "لا يمكن استخدام نفس كلمة السر";
                }
                else if (labelname.equalsIgnoreCase("appfoldernotfound")) {
                    return "لا يمكن ايجادالملفات الخاصة بالبرنامج";
                }
                else if (labelname.equalsIgnoreCase("nofilesfound")) {
                    return "لا توجد ملفات";
                }
                else if (labelname.equalsIgnoreCase("pleaseselectfile")) {
                    return "برجاء اختيار الملف المطلوب";
                }
                else if (labelname.equalsIgnoreCase("errorword")) {
                    // Returns only a label ending in a colon, with no format specifier. Any detail
                    // therefore has to be joined on by the caller rather than substituted.
                    return "خطأ:";
                }
                else if (labelname.equalsIgnoreCase("cannotruntokenondevice")) {
                    return "لا يمكن استخدام كلمة السر المتغيرة على هذا الجهاز";
                }
                else if (labelname.equalsIgnoreCase("tokenserial")) {
                    return "الرقم المسلسل للتوكن";
                }
                else if (labelname.equalsIgnoreCase("obiinvalidprofiledata")) {
                    return "بيانات التعريف غير موجودة. برجاء العودة الى التطبيق السابق";
                }
                else if (labelname.equalsIgnoreCase("obinoprofiles")) {
                    return "لا توجد تعريفات لاداة كلمة السر المتغيرة. برجاء العودة الى التطبيق السابق";
                }
                else if (labelname.equalsIgnoreCase("obipleaseselectprofile")) {
                    return "برجاء اختيار احد التعريفات لاكمل العملية";
                }
                else if (labelname.equalsIgnoreCase("username")) {
                    return "اسم الدخول";
                }
                else if (labelname.equalsIgnoreCase("serverurl")) {
                    return "عنوات الخادم";
                }
                else if (labelname.equalsIgnoreCase("trustsslcert")) {
                    return "ثق فى شهادة الخادم";
                }
                else if (labelname.equalsIgnoreCase("rootinstalled")) {
                    return "تم تثبيت الشهادة";
                }
                else if (labelname.equalsIgnoreCase("type")) {
                    return "النوع";
                }
                else if (labelname.equalsIgnoreCase("seconds")) {
                    return "ثانية";
                }
                else if (labelname.equalsIgnoreCase("digits")) {
                    return "ارقام";
                }
                else if (labelname.equalsIgnoreCase("gpssettings")) {
                    return "ضبط خدمات الموقع";
                }
                else if (labelname.equalsIgnoreCase("gpssettingsnotactive")) {
                    return "خدمات الموقع غير مفعلة. هل تريد تفعيلها من خلال قائمة الضبط؟";
                }
                else if (labelname.equalsIgnoreCase("settings")) {
                    return "تضبيطات";
                }
                else if (labelname.equalsIgnoreCase("requestphonestatepermission")) {
                    // The permission explanation texts carry no specifiers. Each area (phone
                    // state, Google account, camera, Drive access, location) has its own key, so
                    // callers request exactly one text per permission prompt.
                    return "يحتاج هذا التطبيق الى الوصول الى حالة التليفون للحصول على رمز التوكن";
                }
                else if (labelname.equalsIgnoreCase("requestgetaccount")) {
                    return "يحتاج هذا التطبيق الى الوصول الى حساب جوجل لتصدير او استيراد ملفات تعريف التوكن";
                }
                else if (labelname.equalsIgnoreCase("requestcamerapermission")) {
                    return "يحتاج هذا التطبيق الى الوصول الى الكاميرا لقراءة البار كود";
                }
                else if (labelname.equalsIgnoreCase("authorizationrequired")) {
                    return "يحتاج هذا التطبيق الى الوصول الى جوجل درايف لتصدير - استيراد ملفات التوكن";
                }
                else if (labelname.equalsIgnoreCase("requestlocationpermissions")) {
                    return "يحتاج هذا التطبيق الى الوصول الى خدمات الجى بى اس (الموقع)";
                }
                else if (labelname.equalsIgnoreCase("profilealreadyconfigured")) {
                    return "تعريف التوكن موجود بالفعل";
                }
                else if (labelname.equalsIgnoreCase("youcanusefp")) {
                    return "يمكنك حماية البرنامج باستخدام البصمة. استخدم القائمة السفلية للتفعيل.";
                }
                else if (labelname.equalsIgnoreCase("languagewillbechanged")) {
                    // The Arabic text for this key announces a switch to English, while the
                    // English branch's text announces a switch to Arabic. The prompt therefore
                    // always names the language other than the one currently selected by
                    // ConstantsClass.language.
                    return "سوف يتم تغيير لغة التطبيق الي الانجليزية. هل تريد الاستمرار؟";
                }
                else if (labelname.equalsIgnoreCase("appwillcloserestart")) {
                    // Paired with the language-change prompt above, this text tells the user the
                    // app will close and must be restarted. This method only supplies the wording
                    // and closes nothing.
                    return "سوف يتم إغلاق التطبيق. برجاء اعادة تشغيل التطبيق";
                }
                else if (labelname.equalsIgnoreCase("failedtogetdevid")) {
                    // Last Arabic entry. A key not matched anywhere in this chain leaves the if
                    // block and reaches the empty-string return at the end of the method; it never
                    // falls through to the English texts.
                    return "لا يمكن الحصول علي رقم تعريف الجهاز";
                }
        }
        else    //// English
        {
                // English branch, reached for every language value other than "ar". It holds the
                // same keys as the Arabic chain, though not always in the same order. Because each
                // key occurs once per chain, the order affects only how many comparisons run
                // before a match, not which text is returned.
                if (labelname.equalsIgnoreCase("devid")) {
                    return "Device Identifier";
                }
                else if (labelname.equalsIgnoreCase("ok")) {
                    return "Ok";
                }
                else if (labelname.equalsIgnoreCase("cancel")) {
                    return "Cancel";
                }
                else if (labelname.equalsIgnoreCase("copy")) {
                    return "Copy";
                }
                else if (labelname.equalsIgnoreCase("send")) {
                    return "Send";
                }
                else if (labelname.equalsIgnoreCase("yes")) {
                    return  "Yes";
                }
                else if (labelname.equalsIgnoreCase("no")) {
                    return "No";
                }
                else if (labelname.equalsIgnoreCase("password")) {
                    return "Password";
                }
                else if (labelname.equalsIgnoreCase("devidcopied")) {
                    return "Device ID value copied to clipboard";
                }
                else if (labelname.equalsIgnoreCase("serialnumcopied")) {
                    return "Serial number value copied to clipboard";
                }
                else if (labelname.equalsIgnoreCase("dbopenerror")) {
                    return "Error occurred while opening database";
                }
                else if (labelname.equalsIgnoreCase("newversionmsg")) {
                    return "New version is now available on the store. Would you like to update now?";
                }
                else if (labelname.equalsIgnoreCase("newversion")) {
                    return "New Version";
                }
                else if (labelname.equalsIgnoreCase("otptoken")) {
                    return "OTP Token";
                }
                else if (labelname.equalsIgnoreCase("tokenwillbelocked")) {
                    // English pattern with the profile name as a quoted %s. It has the same single
                    // specifier as the Arabic text, so one format argument serves both languages.
                    return "Your \"%s\" token profile is removed";
                }
                else if (labelname.equalsIgnoreCase("tokenwillbedeleted")) {
                    return "Your token profile will be reactivated. Are you sure?";
                }
                else if (labelname.equalsIgnoreCase("trialnum")) {
                    // As in the Arabic text, the %s comes before the two %d specifiers. The
                    // caller's argument list, the name and then two integers, is therefore the
                    // same whichever language is active.
                    return "\"%s\" profile password. Trial %d1 of %d2.";
                }
                else if (labelname.equalsIgnoreCase("failedtogetotpdata")) {
                    return "Failed to get OTP token profile data.";
                }
                else if (labelname.equalsIgnoreCase("profiledeletedsuccess")) {
                    return "Profile \"%s\" deleted successfully.";
                }
                else if (labelname.equalsIgnoreCase("invalidpassword")) {
                    return "Invalid password.";
                }
                else if (labelname.equalsIgnoreCase("otpcopiedtoclipboard")) {
                    return "Current OTP value was copied to clipboard.";
                }
                else if (labelname.equalsIgnoreCase("emptyreturl")) {
                    return "Can't return OTP value to caller application due to empty URL.";
                }
                else if (labelname.equalsIgnoreCase("notsafe")) {
                    return "Running the application on this device is on your own responsibility.";
                }
                else if (labelname.equalsIgnoreCase("availabletokens")) {
                    return "Available Tokens";
                }
                else if (labelname.equalsIgnoreCase("tokenid")) {
                    return "Device ID";
                }
                else if (labelname.equalsIgnoreCase("about")) {
                    return "About";
                }
                else if (labelname.equalsIgnoreCase("manualprof")) {
                    return "New Manual Profile";
                }
                else if (labelname.equalsIgnoreCase("onlineprof")) {
                    return "New Online Profile";
                }
                else if (labelname.equalsIgnoreCase("impgoogleprof")) {
                    return  "Import from Google Drive";
                }
                else if (labelname.equalsIgnoreCase("impdropboxprof")) {
                    return "Import from Drop Box";
                }
                else if (labelname.equalsIgnoreCase("newpasswordforprofile")) {
                    return "Please enter new password for the profile.";
                }
                else if (labelname.equalsIgnoreCase("otpprofile")) {
                    return "OTP Profile";
                }
                else if (labelname.equalsIgnoreCase("pleasewait")) {
                    return "Please wait....";
                }
                else if (labelname.equalsIgnoreCase("getremotefiles")) {
                    return "Obtaining Files List";
                }
                else if (labelname.equalsIgnoreCase("filegetfail")) {
                    return "Failed to get files list. Error: %s.";
                }
                else if (labelname.equalsIgnoreCase("downloadremotefile")) {
                    return "Downloading Selected File";
                }
                else if (labelname.equalsIgnoreCase("filedownloadfail")) {
                    return "Failed to download file. Error: %s.";
                }
                else if (labelname.equalsIgnoreCase("pleasefillencpwd")) {
                    return "Please enter file encryption password, new profile name and new profile password:";
                }
                else if (labelname.equalsIgnoreCase("newprofilename")) {
                    return "New Profile Name";
                }
                else if (labelname.equalsIgnoreCase("fillfieldsfirst")) {
                    return "Please fill all fields.";
                }
                else if (labelname.equalsIgnoreCase("filereadfail")) {
                    return "Failed to read file. Error: %s.";
                }
                else if (labelname.equalsIgnoreCase("invalidfiledata")) {
                    return "Invalid file data.";
                }
                else if (labelname.equalsIgnoreCase("failedtosaveprofile")) {
                    return "Failed to save profile data.";
                }
                else if (labelname.equalsIgnoreCase("profilecreated")) {
                    return "Profile created successfully.";
                }
                else if (labelname.equalsIgnoreCase("availablefiles")) {
                    return "Available Files";
                }
                else if (labelname.equalsIgnoreCase("changeprofilename")) {
                    return "Change Profile Name";
                }
                else if (labelname.equalsIgnoreCase("changepassword")) {
                    return "Change Password";
                }
                else if (labelname.equalsIgnoreCase("tokeninfo")) {
                    return "Token Information";
                }
                else if (labelname.equalsIgnoreCase("exportgoogle")) {
                    return "Export to Google Drive";
                }
                else if (labelname.equalsIgnoreCase("exportdropbox")) {
                    return "Export to Drop Box";
                }
                else if (labelname.equalsIgnoreCase("exportnfc")) {
                    return "Export to NFC token";
                }
                else if (labelname.equalsIgnoreCase("pleasefillthefollowing")) {
                    return "Please fill the following fields:";
                }
                else if (labelname.equalsIgnoreCase("newpassword")) {
                    return "New Password";
                }
                else if (labelname.equalsIgnoreCase("confirmnewpassword")) {
                    return "Confirm New Password";
                }
                else if (labelname.equalsIgnoreCase("currentpassword")) {
                    return "Current Password";
                }
                else if (labelname.equalsIgnoreCase("newpasswordmismatch")) {
                    return "New password fields don't match.";
                }
                else if (labelname.equalsIgnoreCase("errorupdate")) {
                    // Takes one %s for the detail, matching the Arabic text for this key, so
                    // callers pass the same single argument in both languages.
                    return "Error occurred while updating data. %s.";
                }
                else if (labelname.equalsIgnoreCase("passwordchangesuccess")) {
                    return "Password changed successfully.";
                }
                else if (labelname.equalsIgnoreCase("profilechangesuccess")) {
                    return "Profile name changed successfully.";
                }
                else if (labelname.equalsIgnoreCase("pleasefillepwd")) {
                    return "Please fill file encryption password:";
                }
                else if (labelname.equalsIgnoreCase("uploadtogoogle")) {
                    return "Uploading to Google Drive";
                }
                else if (labelname.equalsIgnoreCase("uploadtodropbox")) {
                    return "Uploading to Dropbox Drive";
                }
                else if (labelname.equalsIgnoreCase("fileulpoadsuccess")) {
                    return "File uploaded successfully.";
                }
                else if (labelname.equalsIgnoreCase("fileuploadfail")) {
                    return "Failed to upload file. Error: %s.";
                }
                else if (labelname.equalsIgnoreCase("failedtoreadqr")) {
                    return "Failed to read QR code data.";
                }
                else if (labelname.equalsIgnoreCase("failedtodecryptdata")) {
                    return "Failed to decrypt data.";
                }
                else if (labelname.equalsIgnoreCase("invaliddata")) {
                    return "Invalid data received.";
                }
                else if (labelname.equalsIgnoreCase("transwillbesigned")) {
                    // The newline escape again puts the substituted transaction text on its own
                    // line beneath the fixed sentence, mirroring the Arabic pattern.
                    return "The following transaction will be approved and signed:\n%s";
                }
                else if (labelname.equalsIgnoreCase("pleaseselectocra")) {
                    return "Please select the C/R or Sign process first.";
                }
                else if (labelname.equalsIgnoreCase("pleasefillchallenge")) {
                    return "Please fill the challenge data first.";
                }
                else if (labelname.equalsIgnoreCase("informationread")) {
                    return "Information read successfully.";
                }
                else if (labelname.equalsIgnoreCase("failedtogetencryptionpassword")) {
                    return "Failed to get encryption password.";
                }
                else if (labelname.equalsIgnoreCase("invalidactivationmethod")) {
                    return "Wrong profile activation method found in data.";
                }
                else if (labelname.equalsIgnoreCase("cannotinstalltokenondevice")) {
                    return "Can not install token on this device.";
                }
                else if (labelname.equalsIgnoreCase("creatingprofile")) {
                    return "Creating Profile";
                }
                else if (labelname.equalsIgnoreCase("errorincommunication")) {
                    // No full stop follows %s here either, matching the Arabic text. The detail
                    // string supplies its own ending.
                    return "Error in communication. %s";
                }
                else if (labelname.equalsIgnoreCase("failedtogetserverresponse")) {
                    return "Failed to get server response.";
                }
                else if (labelname.equalsIgnoreCase("serverretmsg")) {
                    // One %s carries the server's message, and the pattern closes with a full stop
                    // after it. Keep that in mind when the substituted text already ends in
                    // punctuation.
                    return "Server returned the following message. %s.";
                }
                else if (labelname.equalsIgnoreCase("createconfirm")) {
                    return "New profile will be created. Proceed with the creation process?";
                }
                else if (labelname.equalsIgnoreCase("emptypassword")) {
                    return "Empty password is not allowed.";
                }
                else if (labelname.equalsIgnoreCase("weakpassword")) {
                    return "Weak passwords are not allowed.";
                }
                else if (labelname.equalsIgnoreCase("sendingtoserver")) {
                    return "Sending data to server";
                }
                else if (labelname.equalsIgnoreCase("datasent")) {
                    return "Data sent to server.";
                }
                else if (labelname.equalsIgnoreCase("nonetwork")) {
                    return "No network connection available.";
                }
                else if (labelname.equalsIgnoreCase("callingdriveapi")) {
                    return "Calling Drive ...";
                }
                else if (labelname.equalsIgnoreCase("noresultsgoogledrive")) {
                    return "No results returned from Google Drive.";
                }
                else if (labelname.equalsIgnoreCase("requestcanceled")) {
                    return "Request cancelled.";
                }
                else if (labelname.equalsIgnoreCase("requiregoogleplay")) {
                    return "This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.";
                }
                else if (labelname.equalsIgnoreCase("failedtocreatetempfile")) {
                    // Single trailing %s for the failure detail. The argument count matches the
                    // Arabic entry for this key.
                    return "Failed to create temp. file. %s";
                }
                else if (labelname.equalsIgnoreCase("ttsfailed")) {
                    return "Text To Speech failed";
                }
                else if (labelname.equalsIgnoreCase("tryagain")) {
                    return "Please try again";
                }
                else if (labelname.equalsIgnoreCase("sameoldnewpassword")) {
                    return "Can't use the same password";
                }
                else if (labelname.equalsIgnoreCase("appfoldernotfound")) {
                    return "Application folder not found";
                }
                else if (labelname.equalsIgnoreCase("nofilesfound")) {
                    return "No files found";
                }
                else if (labelname.equalsIgnoreCase("pleaseselectfile")) {
                    return "Please select file to download";
                }
                else if (labelname.equalsIgnoreCase("errorword")) {
                    // Bare label ending in a colon, as in the Arabic branch, with nothing to
                    // substitute.
                    return "Error:";
                }
                else if (labelname.equalsIgnoreCase("cannotruntokenondevice")) {
                    return "Can not run token on this device";
                }
                else if (labelname.equalsIgnoreCase("tokenserial")) {
                    return "Token Serial Number";
                }
                else if (labelname.equalsIgnoreCase("obiinvalidprofiledata")) {
                    return "Invalid profile information. Please return to the caller application";
                }
                else if (labelname.equalsIgnoreCase("obinoprofiles")) {
                    return "No profiles found. Please return to the caller application";
                }
                else if (labelname.equalsIgnoreCase("obipleaseselectprofile")) {
                    return "Please select token profile to complete the process";
                }
                else if (labelname.equalsIgnoreCase("username")) {
                    return "User Name";
                }
                else if (labelname.equalsIgnoreCase("serverurl")) {
                    return "Server URL";
                }
                else if (labelname.equalsIgnoreCase("trustsslcert")) {
                    return "Trust SSL Certificate";
                }
                else if (labelname.equalsIgnoreCase("rootinstalled")) {
                    return "Root certificate installed";
                }
                else if (labelname.equalsIgnoreCase("type")) {
                    return "Type";
                }
                else if (labelname.equalsIgnoreCase("seconds")) {
                    return "Seconds";
                }
                else if (labelname.equalsIgnoreCase("digits")) {
                    return "Digits";
                }
                else if (labelname.equalsIgnoreCase("gpssettings")) {
                    return "GPS Settings";
                }
                else if (labelname.equalsIgnoreCase("gpssettingsnotactive")) {
                    return "GPS is not enabled. Do you want to go to settings menu?";
                }
                else if (labelname.equalsIgnoreCase("settings")) {
                    return "Settings";
                }
                else if (labelname.equalsIgnoreCase("requestphonestatepermission")) {
                    return "This app needs to access your phone state to generate the unique token ID.";
                }
                else if (labelname.equalsIgnoreCase("requestgetaccount")) {
                    return "This app needs to access your Google account to save/read token file.";
                }
                else if (labelname.equalsIgnoreCase("requestcamerapermission")) {
                    return "This app needs to access your Camera to read barcode.";
                }
                else if (labelname.equalsIgnoreCase("authorizationrequired")) {
                    return "Application needs to access Google Drive to import-export token files.";
                }
                else if (labelname.equalsIgnoreCase("requestlocationpermissions")) {
                    return "Application needs to access GPS services.";
                }
                else if (labelname.equalsIgnoreCase("profilealreadyconfigured")) {
                    return "Token is already defined.";
                }
                else if (labelname.equalsIgnoreCase("youcanusefp")) {
                    return "You can protect your token using Fingerprint. Use the lower menu to activate.";
                }
                else if (labelname.equalsIgnoreCase("languagewillbechanged")) {
                    // Names Arabic as the target language, the reverse of the Arabic entry for
                    // this key. The two texts together describe a toggle away from whichever
                    // language translate is currently using.
                    return "Application language will be changed to Arabic. Do you want to continue?";
                }
                else if (labelname.equalsIgnoreCase("appwillcloserestart")) {
                    return "Application will close. Please restart the application.";
                }
                else if (labelname.equalsIgnoreCase("failedtogetdevid")) {
                    // Last English key. A miss here leaves the else block and reaches the shared
                    // empty-string return below.
                    return "Failed to get Device ID.";
                }
        }
        // Reached only when no key matched in the selected branch. The result is never null, so
        // callers can concatenate or display it directly, but a missing or misspelled key shows up
        // as blank text rather than as an error.
        return "";
    }

}
