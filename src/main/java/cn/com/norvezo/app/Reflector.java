/*
 * Calls business methods by class name through reflection. Each overload loads the named class,
 * finds a public method with a fixed parameter list, creates a new instance through getBo and
 * invokes the method on that instance, so no object is reused between calls. The overloads cover a
 * Login-based check that returns Boolean, a request-level call whose return is ignored, and
 * Command-based calls that return CommandVo, with or without form, request and response. The class
 * needs an accessible no-argument constructor and must be a BusinessObject, or getBo fails.
 */
package cn.com.norvezo.app;

import cn.com.norvezo.bo.BusinessObject;
import cn.com.norvezo.util.Command;
import cn.com.norvezo.util.CommandVo;
import cn.com.norvezo.util.Login;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.DynaActionForm;

public class Reflector{




    /**
     * Looks up methodName(Login, String, String) on clsName and calls it on a new instance. The
     * result is cast to Boolean; a primitive boolean return is boxed by reflection, and a null
     * return passes through as null.
     */
    public Boolean dynamicInvoke(String clsName,String methodName,Login lg,String sAction,String sActionType)
        throws Exception{

            Class cls=Class.forName(clsName);
            Class[] partypes=new Class[3];
            partypes[0]=Login.class;
            partypes[1]=String.class;
            partypes[2]=String.class;
            Method methObj=cls.getMethod(methodName,partypes);
            BusinessObject bo=this.getBo(clsName);
            Object[] arglist=new Object[3];
            arglist[0]=lg;
            arglist[1]=sAction;
            arglist[2]=sActionType;
            // An exception thrown inside the target method arrives wrapped in an
            // InvocationTargetException.
            Object retobj= methObj.invoke(bo, arglist);
            bo=null;
            return (Boolean)retobj;
    }
     /**
      * Calls sMethodName(HttpServletRequest, DynaActionForm, Command) and discards its return
      * value, so results can only come back through the request, the form or cmd.
      */
     public void dynamicInvoke(String sClassName,String sMethodName,
                               HttpServletRequest request,
                               DynaActionForm listForm,Command cmd) throws  Exception{
             Class cls=Class.forName(sClassName);
            /*****************通过类加载实现动态调用*********************/
             Class[] partypes=new Class[3];
             partypes[0]=HttpServletRequest.class;
             partypes[1]=DynaActionForm.class;
             partypes[2]=Command.class;
             // getMethod finds only public methods, inherited ones included, whose parameter types
             // match this array exactly and in this order.
             Method meth=cls.getMethod(sMethodName,partypes);
             BusinessObject bo=this.getBo(sClassName);
             Object[] arglist=new Object[3];
             arglist[0]=request;
             arglist[1]=listForm;
             arglist[2]=cmd;
             meth.invoke(bo, arglist);
             partypes=null;
             arglist=null;
             bo=null;
    }

    /**
     * Calls methodName(Command) on a new instance and returns its CommandVo.
     */
    public CommandVo dynamicInvoke(String subClassName,String methodName,Command cmd )throws  Exception{
         Class cls=null;
         Method meth=null;
         Class[] partypes=new Class[1];

         // A null or empty class or method name loads nothing: it marks cmd as failed with a
         // message and returns null, so callers must allow a null result.
         if(subClassName==null || subClassName.equals("") || methodName==null || methodName.equals("")){
             cmd.bError=true;
             cmd.sMessage="错误:调用类或方法为空,请检查 *-action.xml中的设置!";
             System.out.println(cmd.sMessage);
             return null;
         }
         System.out.println(new StringBuffer("动态调用类:").append(subClassName).append(",方法:").append(methodName));
         cls=Class.forName(subClassName);
          /*****************通过类加载实现动态调用*********************/
         partypes[0]=Command.class;
         meth=cls.getMethod(methodName,partypes);
         BusinessObject bo=this.getBo(subClassName);
         Object[] arglist=new Object[1];
         arglist[0]=cmd;
         Object retobj=meth.invoke(bo, arglist);
         bo=null;
         return (CommandVo)retobj;
     }



     /**
      * Same as the Command-only call, but the target must declare its parameters exactly in the
      * order Command, DynaActionForm, HttpServletRequest, HttpServletResponse.
      */
     public CommandVo dynamicInvoke(String subClassName,String methodName,Command cmd,
                               DynaActionForm listForm,
                               HttpServletRequest request,
                               HttpServletResponse response
                             )throws  Exception{
         Class cls=null;
         Method meth=null;
         Class[] partypes=new Class[4];

         if(subClassName==null || subClassName.equals("") || methodName==null || methodName.equals("")){
             cmd.bError=true;
             cmd.sMessage="错误:调用类或方法为空,请检查 *-action.xml中的设置!";
             System.out.println(cmd.sMessage);
             return null;
         }
         System.out.println(new StringBuffer("动态调用类:").append(subClassName).append(",方法：").append(methodName));
         cls=Class.forName(subClassName);
          /*****************通过类加载实现动态调用*********************/
         partypes[0]=Command.class;
         partypes[1]=DynaActionForm.class;
         partypes[2]=HttpServletRequest.class;
         partypes[3]=HttpServletResponse.class;
         meth=cls.getMethod(methodName,partypes);
         BusinessObject bo=this.getBo(subClassName);
         Object[] arglist=new Object[4];
         arglist[0]=cmd;
         arglist[1]=listForm;
         arglist[2]=request;
         arglist[3]=response;
         Object retobj=meth.invoke(bo, arglist);
         bo=null;
         return (CommandVo)retobj;
   }

    /**
     * Creates a new instance on each call; a class that is not a BusinessObject fails the cast
     * with a ClassCastException.
     */
    public BusinessObject getBo(String classname)  throws Exception{
        return  (BusinessObject)Class.forName(classname).newInstance();
       }
    public   static   void   main(String[]   arg)   {

       }

}
