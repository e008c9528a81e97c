<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Mail plug-in configuration</title></head>
<body>
<h1>Mail plug-in configuration</h1>
<s:if test="configErrorsSize > 0">
	<p><s:property value="configErrorsSize"/> error(s):</p>
	<ul>
		<s:iterator value="configErrors"><li><s:property value="severity"/>: <s:property value="message"/></li></s:iterator>
	</ul>
</s:if>
<form method="post" action="<s:property value="context"/>/saveConfiguration.action">
	<p><label><s:checkbox name="useDefaultMail" submitUnchecked="true"
		onchange="this.form.action='%{context}/configure.action?fieldChanged=useDefaultMail'; this.form.submit();"/>
		Use default mail</label></p>
	<table>
		<tr><td>SMTP host</td><td><s:textfield name="host"/></td></tr>
		<tr><td>SMTP port</td><td><s:textfield name="port"/></td></tr>
		<tr><td>User name</td><td><s:textfield name="username"/></td></tr>
		<tr><td>Password</td><td><s:password name="password" showPassword="true"/></td></tr>
		<tr><td>From address</td><td><s:textfield name="fromAddress"/></td></tr>
		<tr><td>From name</td><td><s:textfield name="fromName"/></td></tr>
	</table>
	<p><input type="submit" name="submitButton" value="Save"/> <input type="submit" name="submitButton" value="Cancel"/></p>
</form>
</body>
</html>
